/*
 * Shows the splash layout, starts Facebook SDK event logging, then after a delay opens either the
 * launch screen or the main screen. The choice depends on whether a user id is stored in default
 * shared preferences. The delay is 1000 ms, or zero when the activity was started from a local
 * notification. In that case the notification flag is passed on to the main screen.
 */
package com.velberix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before routing. It is not final because the notification case lowers
     * it to 0.
     */
    private int mSplashDisplayLength = 1000;
    private final String LOG_TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Created with the thread that builds the activity, so the delayed routing runs on that
     * thread's looper. onDestroy cancels the routing through this handler.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // False when the launching intent lacks this extra.
        final boolean fromWhatElseNotification = getIntent().getBooleanExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY, false);
        if(fromWhatElseNotification){
            mSplashDisplayLength = 0;
        }

        mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent nextScreenIntent;

                // The empty default sends a missing id to the launch screen, just like a stored
                // blank one. For example, "  " trims to "".
                String user_id = PreferenceManager.getDefaultSharedPreferences(
                        SplashScreenActivity.this).getString(
                        Utility.SHARED_PREF_USER_ID_KEY, "");

                if(user_id.trim().isEmpty()){
                    nextScreenIntent = new Intent(SplashScreenActivity.this, LaunchScreenActivity.class);
                }else{
                    nextScreenIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    // Only the main screen receives the notification flag; the launch screen gets
                    // nothing extra.
                    nextScreenIntent.putExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY, fromWhatElseNotification);
                }
                nextScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(nextScreenIntent);
                // Closes the splash so it does not stay beneath the next screen.
                finish();
            }
        }, mSplashDisplayLength);
    }

    // Leaving during the wait, or a recreation, drops the pending routing; a recreated splash posts
    // its own.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Log.d(LOG_TAG, "In on new intent in Splash Screen Activity");
    }
}
