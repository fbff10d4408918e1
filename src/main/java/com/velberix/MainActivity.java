/*
 * Hosts four tabs, each running its own activity, and routes taps on the Rx, List and Settings
 * tabs: tapping a tab that is not selected switches to it, while tapping the selected one asks its
 * activity to pop its fragment stack to the root. A true boolean extra under
 * LOCAL_NOTIFICATION_KEY, whether it arrives at creation or in a later intent, opens the Rx tab
 * and its what-else section. Public methods switch tabs, move only the highlight, or hide the tab
 * bar.
 */
package com.velberix;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

    TabHost mTabHost;
    private final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Tab positions, used both as TabHost indices and as TabWidget child indices, so they must
     * follow the order of the addTab calls in onCreate.
     */
    public static final int HOMESCREEN_TAB_INDEX = 0;
    public static final int RX_TAB_INDEX = 1;
    public static final int LIST_TAB_INDEX = 2;
    public static final int SETTINGS_TAB_INDEX = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        //Add tabs
        mTabHost.addTab(createTab(HomeScreenActivity.class, "", "", R.drawable.tab_home));
        mTabHost.addTab(createTab(RxActivity.class, "", "", R.drawable.tab_rx));
        mTabHost.addTab(createTab(ListActivity.class, "", "", R.drawable.tab_lists));
        mTabHost.addTab(createTab(SettingsActivity.class, "", "", R.drawable.tab_settings));
        // The home tab gets no custom click listener below, so its taps keep the default switching
        // behaviour.
        mTabHost.setCurrentTab(HOMESCREEN_TAB_INDEX);

        //Fixed width for each tab
        mTabHost.getTabWidget().getChildAt(HOMESCREEN_TAB_INDEX).getLayoutParams().width = 140;
        mTabHost.getTabWidget().getChildAt(RX_TAB_INDEX).getLayoutParams().width = 140;
        mTabHost.getTabWidget().getChildAt(LIST_TAB_INDEX).getLayoutParams().width = 140;
        mTabHost.getTabWidget().getChildAt(SETTINGS_TAB_INDEX).getLayoutParams().width = 140;

        //Hide tab dividers where supported
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            // setShowDividers exists only from API 11, hence the version guard.
            mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }


        //Handle logic for tab click
        getTabWidget().getChildAt(RX_TAB_INDEX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If this tab is already selected, pop back to its root; otherwise switch to it
                if(getSelectedTabIndex() == RX_TAB_INDEX) {
                    // getCurrentActivity returns the selected tab's activity, so this cast holds
                    // only while RX_TAB_INDEX is the tab created with RxActivity.class; the List
                    // and Settings listeners rely on the same pairing.
                    RxActivity currentRxActivity = (RxActivity) getLocalActivityManager().getCurrentActivity();
                    currentRxActivity.popToRootFragment();
                }
                else {
                    switchTab(RX_TAB_INDEX);
                }
            }
        });

        getTabWidget().getChildAt(LIST_TAB_INDEX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If this tab is already selected, pop back to its root; otherwise switch to it
                if(getSelectedTabIndex() == LIST_TAB_INDEX) {
                    ListActivity currentListActivity = (ListActivity) getLocalActivityManager().getCurrentActivity();
                    currentListActivity.popToRootFragment();
                }
                else
                    switchTab(LIST_TAB_INDEX);
            }
        });

        getTabWidget().getChildAt(SETTINGS_TAB_INDEX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If this tab is already selected, pop back to its root; otherwise switch to it
                if(getSelectedTabIndex() == SETTINGS_TAB_INDEX) {
                    SettingsActivity currentActivity = (SettingsActivity) getLocalActivityManager().getCurrentActivity();
                    currentActivity.popToRootFragment();
                }
                else
                    switchTab(SETTINGS_TAB_INDEX);
            }
        });


        //Special case: Handle local notification from cold startup
        if (getIntent().getBooleanExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY, false)) {
            // Cold-start path: here the flag comes in the launching intent rather than through
            // onNewIntent.
            localNotificationResponder();
            // Once the extra is dropped, a later getIntent() read in this instance no longer
            // carries the flag.
            getIntent().removeExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY);

        }


    }

    /**
     * The indicator is the R.layout.tab view showing the given icon, and the content is an Intent
     * for cls, which TabActivity starts as an embedded activity; title becomes the spec's tag.
     */
    private TabHost.TabSpec createTab(final Class<?> cls, String title, String indicatorLabel, int icon){
        final Intent intent = new Intent().setClass(this, cls);
        final View tabIndicator = LayoutInflater.from(getTabHost().getContext()).inflate(R.layout.tab, null);
        ((ImageView) tabIndicator.findViewById(R.id.tab_icon)).setImageResource(icon);
        return getTabHost().newTabSpec(title).setIndicator(tabIndicator).setContent(intent);
    }


    public void switchTab(int tab){
        mTabHost.setCurrentTab(tab);
    }

    /**
     * Moves only the highlighted indicator in the TabWidget; unlike switchTab, the content shown
     * stays as it is.
     */
    public void setSelectedTab(int tab) {
        mTabHost.getTabWidget().setCurrentTab(tab);
    }

    public int getSelectedTabIndex() {
        return mTabHost.getCurrentTab();
    }

    /**
     * GONE also gives up the bar's space; a null argument throws when unboxed.
     */
    public void hideTabWidget(Boolean hide) {
        if (hide) {
            mTabHost.getTabWidget().setVisibility(View.GONE);
        }
        else {
            mTabHost.getTabWidget().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(LOG_TAG, "In on new intent");

        // Same check as the cold-start path, for an intent delivered to the running instance; the
        // flag is removed first so it is handled once.
        if (intent.getBooleanExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY, false)) {
            intent.removeExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY);
            localNotificationResponder();
        }
    }

    /**
     * The Handler is made on the main thread, so the task runs on a later turn of its message
     * loop, after the caller returns. The click goes through the Rx listener set in onCreate: it
     * switches to the Rx tab if another was selected, or pops Rx to its root if not, and
     * openWhatElseSection then pushes the detail fragment for the current day.
     */
    private void localNotificationResponder() {
        Log.d(LOG_TAG, "Should be from Local Notification");
        // Switch to RxActivity tab with the section expanded
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                getTabWidget().getChildAt(RX_TAB_INDEX).performClick();
                RxActivity currentRxActivity = (RxActivity) getLocalActivityManager().getCurrentActivity();
                currentRxActivity.openWhatElseSection();
            }
        };

        new Handler().post(loadTask);
    }


}
