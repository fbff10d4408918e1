/*
 * Keeps a fragment stack in rx_fragment_container whose root is an RxCalenderFragment added
 * without a back-stack entry, so popping never removes it. changeFragment pushes a screen,
 * popToRootFragment pops every pushed one, and openWhatElseSection pushes the detail for the
 * current day; MainActivity calls the last two from its tab handling.
 */
package com.velberix;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RxActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rx);

        // After a recreation the fragment manager restores the stack itself, root included.
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        RxCalenderFragment rxCalendarFragment = new RxCalenderFragment();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.rx_fragment_container, rxCalendarFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * replace together with addToBackStack(null) records the swap, so a pop or Back restores the
     * fragment that was showing.
     */
    public void changeFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .replace(R.id.rx_fragment_container, fragment).commit();
    }

    public void popToRootFragment() {

        // popBackStack is asynchronous and the live count does not drop during this loop, so the
        // count is read once and that many pops are queued; with 3 entries, three pops leave only
        // the root.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

        while (backStackEntryCount > 0) {
            getSupportFragmentManager().popBackStack();

            --backStackEntryCount;
        }

    }

    //Special Method for handling local notification
    public void openWhatElseSection() {

        Bundle args = new Bundle();
        args.putInt(RxDetailFragment.POSITION_KEY, Utility.getCurrentDay(this));
        args.putBoolean(RxDetailFragment.EXPAND_WHAT_ELSE_KEY, true);

        RxDetailFragment fragment = new RxDetailFragment();
        fragment.setArguments(args);

        changeFragment(fragment);
    }
}
