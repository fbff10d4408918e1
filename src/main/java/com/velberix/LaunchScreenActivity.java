package com.velberix;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen for a signed-out user: Sign In and Sign Up buttons, whose fragments are stacked over them
 * so their back images return here.
 */
public class LaunchScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);

        findViewById(R.id.activity_launch_screen_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment is made on each press. The container never reuses an old
                // instance.
                changeFragment(new SignInFragment());
            }
        });

        findViewById(R.id.activity_launch_screen_sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(new SignUpFragment());
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap has to happen before setContentView for Calligraphy's fonts to apply.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Each fragment goes on the back stack, so popBackStack shows the one before it or the buttons.
     */
    public void changeFragment(Fragment fragment) {
        // No root fragment is ever added to the container. Popping the last entry therefore
        // empties it and shows the buttons again. commit() runs on a later main-loop pass, and it
        // throws IllegalStateException once state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .replace(R.id.launch_fragment_container, fragment).commit();
    }
}
