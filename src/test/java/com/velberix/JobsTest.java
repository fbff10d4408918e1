package com.velberix;

import static com.velberix.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** One test for each job of the app, run through its screens as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void backend() {
        TestBackend.start();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static <T extends Fragment> T open(MainActivity main, int tab, int container) {
        return shown(Harness.<android.support.v4.app.FragmentActivity>tab(main, tab), container);
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the notepad the fragment started, types the text, presses Done and hands the result back. */
    private static void writeInNotepad(Activity host, Class<? extends Activity> notepad, int editText, int done, String text) {
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(notepad.getName(), request.intent.getComponent().getClassName());
        Activity pad = Robolectric.buildActivity(notepad, request.intent).setup().get();
        type(pad.getWindow().getDecorView(), editText, text);
        pad.findViewById(done).performClick();
        assertTrue(pad.isFinishing());
        shadowOf(host).receiveResult(request.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        idle();
    }

    private static String note(int list) {
        try (Cursor c = context().getContentResolver().query(
                VelbeRixContract.NotesEntry.buildNotesNumberUri("" + list), new String[]{"note"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void job01_splashWaitsThenRoutesByStoredUser() {
        SplashScreenActivity splash = activity(SplashScreenActivity.class);
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.splash_fragment) instanceof SplashScreenActivityFragment);
        idleFor(900);
        assertNull(nextStarted(splash));
        idleFor(100);
        assertEquals(LaunchScreenActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());

        prefs().edit().putString(Utility.SHARED_PREF_USER_ID_KEY, "user-1").commit();
        Intent fromReminder = new Intent(context(), SplashScreenActivity.class)
                .putExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY, true);
        splash = Robolectric.buildActivity(SplashScreenActivity.class, fromReminder).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LocalNotificationReceiver.LOCAL_NOTIFICATION_KEY, false));
    }

    @Test
    public void job02_signUpRegistersSignsInAndOffersTheDisclaimers() {
        LaunchScreenActivity launch = activity(LaunchScreenActivity.class);
        launch.findViewById(R.id.activity_launch_screen_sign_up_button).performClick();
        SignUpFragment signUp = shown(launch, R.id.launch_fragment_container);
        View form = signUp.getView();
        String email = "new." + System.nanoTime() + "@example.com";
        type(form, R.id.fragment_sign_up_email_edittext, email);
        type(form, R.id.fragment_sign_up_password_edittext, "secret1");
        type(form, R.id.fragment_sign_up_confirm_password_edittext, "secret1");
        form.findViewById(R.id.fragment_sign_up_button_sign_up).performClick();
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(launch));
        assertEquals(email, Utility.getVelbeRixUserEmail(context()));
        assertFalse(Utility.getVelbeRixUserID(context()).isEmpty());

        assertEquals("Message", alertAfterClick(form.findViewById(R.id.fragment_sign_up_button_sign_up)));
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("already"));

        TextView disclaimer = form.findViewById(R.id.fragment_sign_up_disclaimer);
        assertEquals("Privacy Policy", disclaimer.getText().subSequence(47, 61).toString());
        assertEquals("Legal Disclaimer", disclaimer.getText().subSequence(66, 82).toString());
        disclaimer.performClick();
        shadowOf(latestAlert()).clickOnItem(0);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted(launch));
        disclaimer.performClick();
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(DisclaimerActivity.class.getName(), nextStarted(launch));

        PrivacyPolicyActivity policy = activity(PrivacyPolicyActivity.class);
        assertEquals("file:///android_asset/BreakupRXPrivacyPolicy.html",
                shadowOf((android.webkit.WebView) policy.findViewById(R.id.privacy_policy_webview)).getLastLoadedUrl());
        DisclaimerActivity legal = activity(DisclaimerActivity.class);
        String page = shadowOf((android.webkit.WebView) legal.findViewById(R.id.disclaimer_webview)).getLastLoadedUrl();
        try {
            context().getAssets().open("BreakupRXPrivacyPolicy.html").close();
            context().getAssets().open(page.substring("file:///android_asset/".length())).close();
        } catch (java.io.IOException e) {
            fail("missing page " + e);
        }
    }

    @Test
    public void job03_signInStoresTheUserAndSchedulesTheReminder() {
        localHour(10);
        String email = newAccount("secret1");
        LaunchScreenActivity launch = activity(LaunchScreenActivity.class);
        launch.findViewById(R.id.activity_launch_screen_sign_in_button).performClick();
        SignInFragment signIn = shown(launch, R.id.launch_fragment_container);
        View form = signIn.getView();
        type(form, R.id.fragment_sign_in_email_edittext, email);
        type(form, R.id.fragment_sign_in_password_edittext, "wrong12");
        assertEquals(string(R.string.error_wrong_email_password_title), alertAfterClick(form.findViewById(R.id.fragment_sign_in_button_sign_in)));

        type(form, R.id.fragment_sign_in_password_edittext, "secret1");
        form.findViewById(R.id.fragment_sign_in_button_sign_in).performClick();
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(launch));
        assertEquals(email, Utility.getVelbeRixUserEmail(context()));
        assertTrue(Utility.getVelbeRixAccessToken(context()).length() > "Bearer ".length());
        assertEquals(1, Utility.getCurrentDay(context()));
        assertFalse(Utility.getUnlockTime(context()).isEmpty());
        assertFalse(Utility.getVelbeRixUserID(context()).isEmpty());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(android.content.Context.ALARM_SERVICE));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));

        TestBackend.stop();
        try {
            assertEquals(string(R.string.error_server_error_title), alertAfterClick(form.findViewById(R.id.fragment_sign_in_button_sign_in)));
        } finally {
            TestBackend.start();
        }
    }

    @Test
    public void job04_forgotPasswordAsksTheBackend() {
        String email = newAccount("secret1");
        LaunchScreenActivity launch = activity(LaunchScreenActivity.class);
        launch.findViewById(R.id.activity_launch_screen_sign_in_button).performClick();
        SignInFragment signIn = shown(launch, R.id.launch_fragment_container);
        signIn.getView().findViewById(R.id.fragment_sign_in_forgot_password_textview).performClick();
        ForgotPasswordFragment forgot = shown(launch, R.id.launch_fragment_container);
        View form = forgot.getView();

        type(form, R.id.fragment_forgot_password_email_edittext, "nobody." + System.nanoTime() + "@example.com");
        assertEquals(string(R.string.error_server_error_title), alertAfterClick(form.findViewById(R.id.fragment_forgot_password_send_button)));

        type(form, R.id.fragment_forgot_password_email_edittext, email);
        assertEquals(string(R.string.forgot_password_sent_title), alertAfterClick(form.findViewById(R.id.fragment_forgot_password_send_button)));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(launch, R.id.launch_fragment_container) instanceof SignInFragment);
    }

    @Test
    public void job05_tabsOpenTheirScreensAndReTapPopsToRoot() {
        signedIn("secret1");
        MainActivity main = activity(MainActivity.class);
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeScreenActivity);

        RxActivity rx = tab(main, MainActivity.RX_TAB_INDEX);
        rx.changeFragment(new RxDetailFragment());
        assertTrue(shown(rx, R.id.rx_fragment_container) instanceof RxDetailFragment);
        assertSame(rx, tab(main, MainActivity.RX_TAB_INDEX));
        assertTrue(shown(rx, R.id.rx_fragment_container) instanceof RxCalenderFragment);

        ListActivity lists = tab(main, MainActivity.LIST_TAB_INDEX);
        assertTrue(shown(lists, R.id.list_fragment_container) instanceof ListFragment);
        lists.changeFragment(new ListDetailFragment());
        assertTrue(shown(lists, R.id.list_fragment_container) instanceof ListDetailFragment);
        tab(main, MainActivity.LIST_TAB_INDEX);
        assertTrue(shown(lists, R.id.list_fragment_container) instanceof ListFragment);

        SettingsActivity settings = tab(main, MainActivity.SETTINGS_TAB_INDEX);
        settings.changeFragment(new AlertsFragment());
        assertTrue(shown(settings, R.id.settings_fragment_container) instanceof AlertsFragment);
        tab(main, MainActivity.SETTINGS_TAB_INDEX);
        assertTrue(shown(settings, R.id.settings_fragment_container) instanceof SettingsFragment);

        main.hideTabWidget(true);
        assertEquals(View.GONE, main.getTabWidget().getVisibility());
        main.hideTabWidget(false);
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());
    }
}
