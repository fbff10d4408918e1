/*
 * Hosts the list tab's screens as fragments in one container. onCreate adds ListFragment as the
 * root on a first start only. changeFragment stacks each later screen on the back stack, and
 * popToRootFragment pops every entry so the root shows again.
 */
package com.velberix;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * List tab content; it hosts a fragment stack whose root is ListFragment.
 */
public class ListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // After a recreation the fragment manager restores the stack itself, root included.
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        ListFragment listFragment = new ListFragment();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added without addToBackStack, so the root can't be popped and the back stack holds 0
        // entries while it shows.
        fragmentTransaction.add(R.id.list_fragment_container, listFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Replace plus addToBackStack, so one pop brings back the fragment shown before.
     */
    public void changeFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .replace(R.id.list_fragment_container, fragment).commit();
    }

    /**
     * Pops once per entry counted beforehand, as RxActivity does.
     */
    public void popToRootFragment() {

        // popBackStack only queues a pop, so the count is read once up front and one pop is queued
        // per entry. For example, 2 entries queue two pops, which leave ListFragment showing.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

        while (backStackEntryCount > 0) {
            getSupportFragmentManager().popBackStack();

            --backStackEntryCount;
        }

    }
}
