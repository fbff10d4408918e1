/*
 * Drives the app end to end under Robolectric, with one test per job the app does, reaching each
 * screen the way a user would. Each test checks what the screens show and what ends up in
 * preferences, the content provider, the alarm manager, notifications or the backend. The rule
 * starts the backend before each test and restores the default time zone afterwards. The helpers
 * at the top turn recurring steps into single calls: reading started activities, opening tabs, raw
 * taps, notepad round trips and leaving a screen mid-request. Tests that touch the backend make
 * fresh accounts through the harness, so they share no account data.
 */
package com.velberix;

import static com.velberix.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** One test for each job of the app, run through its screens as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Before each test it starts the backend that the screens' requests go to. After each test it
     * restores the default time zone, which localHour changes.
     */
    @Rule
    public final TestRule backendAndZone = backendAndZone();

    /**
     * Takes the next started intent off the activity's shadow queue, so a second call sees the one
     * after it; null when nothing else was started.
     */
    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Taps the tab, then returns the fragment currently in the given container of that tab's
     * activity. The caller's target type decides the cast.
     */
    private static <T extends Fragment> T open(MainActivity main, int tab, int container) {
        return shown(Harness.<android.support.v4.app.FragmentActivity>tab(main, tab), container);
    }

    /**
     * Sends a raw down and up touch pair at point (1,1) with one timestamp, so the view's touch
     * handling runs, unlike performClick, which only calls the click listener.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Presses the button, leaves the screen before the reply is handled and comes back: the form can be sent again. */
    private static void leaveMidRequestAndReturn(ActivityController<?> screen, View form, int button, int progress) {
        form.findViewById(button).performClick();
        // execute calls onPreExecute on the calling thread, so the button is already disabled when
        // performClick returns.
        assertFalse(form.findViewById(button).isEnabled());
        // Lets the background request finish; its result is now posted to the main looper but not
        // yet handled.
        awaitAsyncTasks();
        // For ForgotPasswordFragment, onPause cancels the task here, after doInBackground has
        // returned.
        screen.pause();
        // Handling the posted result of a cancelled task runs onCancelled instead of
        // onPostExecute. That resets the button and progress bar checked below, with no alert
        // shown.
        idle();
        screen.resume();
        assertTrue(form.findViewById(button).isEnabled());
        assertNotEquals(View.VISIBLE, form.findViewById(progress).getVisibility());
    }

    /** Runs the notepad the fragment started, types the text, presses Done and hands the result back. */
    private static void writeInNotepad(Activity host, Class<? extends Activity> notepad, int editText, int done, String text) {
        // The notepad was started for a result, so the request, with its intent, is read from the
        // host's shadow.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(notepad.getName(), request.intent.getComponent().getClassName());
        // Built with the same intent it was started with, so the notepad sees the extras the
        // fragment sent.
        Activity pad = Robolectric.buildActivity(notepad, request.intent).setup().get();
        type(pad.getWindow().getDecorView(), editText, text);
        pad.findViewById(done).performClick();
        assertTrue(pad.isFinishing());
        // Hands the notepad's result code and data back to the host as the system would on return.
        shadowOf(host).receiveResult(request.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        idle();
    }

    @Test
    public void job01_splashWaitsThenRoutesByStoredUser() {
        // The splash shows its fragment first. With no stored user id it then waits before
        // routing.
        SplashScreenActivity splash = activity(SplashScreenActivity.class);
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.splash_fragment) instanceof SplashScreenActivityFragment);
        // 900 ms in, nothing has been started yet.
        idleFor(900);
        assertNull(nextStarted(splash));
        // 100 ms more makes 1000 ms in total, by which time the splash has started the launch
        // screen and finished itself.
        idleFor(100);
        assertEquals(LaunchScreenActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());

        // With a stored user id and the extra a reminder notification carries, the splash goes to
        // MainActivity and passes the extra on.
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
        ActivityController<LaunchScreenActivity> screen = Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        LaunchScreenActivity launch = screen.get();
        launch.findViewById(R.id.activity_launch_screen_sign_up_button).performClick();
        SignUpFragment signUp = shown(launch, R.id.launch_fragment_container);
        View form = signUp.getView();
        // A unique email on each run, so the backend sees a new account.
        String email = "new." + System.nanoTime() + "@example.com";
        type(form, R.id.fragment_sign_up_email_edittext, email);
        type(form, R.id.fragment_sign_up_password_edittext, "secret1");
        type(form, R.id.fragment_sign_up_confirm_password_edittext, "secret1");
        form.findViewById(R.id.fragment_sign_up_button_sign_up).performClick();
        // The reply arrives from a background thread, so the main looper is pumped until
        // MainActivity has been started.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(launch));
        assertEquals(email, Utility.getVelbeRixUserEmail(context()));
        assertFalse(Utility.getVelbeRixUserID(context()).isEmpty());

        // Sending the same email again is refused. The alert is titled Message and its text says
        // the account already exists.
        assertEquals("Message", alertAfterClick(form.findViewById(R.id.fragment_sign_up_button_sign_up)));
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("already"));
        leaveMidRequestAndReturn(screen, form, R.id.fragment_sign_up_button_sign_up, R.id.fragment_sign_up_progress_bar);

        TextView disclaimer = form.findViewById(R.id.fragment_sign_up_disclaimer);
        // Characters 47 to 61 and 66 to 82 of the disclaimer text hold the two link phrases, 14
        // and 16 characters long.
        assertEquals("Privacy Policy", disclaimer.getText().subSequence(47, 61).toString());
        assertEquals("Legal Disclaimer", disclaimer.getText().subSequence(66, 82).toString());
        // A click opens a chooser alert. Item 0 starts the privacy policy page and item 1 the
        // legal disclaimer page.
        disclaimer.performClick();
        shadowOf(latestAlert()).clickOnItem(0);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted(launch));
        disclaimer.performClick();
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(DisclaimerActivity.class.getName(), nextStarted(launch));

        // Each page loads a bundled asset. The disclaimer's asset name is taken from the URL its
        // WebView actually loaded, and both files must open from the assets.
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
        // Fixes the local hour at 10, so the reminder time checked below doesn't depend on when
        // the test runs.
        localHour(10);
        String email = newAccount("secret1");
        ActivityController<LaunchScreenActivity> screen = Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        LaunchScreenActivity launch = screen.get();
        launch.findViewById(R.id.activity_launch_screen_sign_in_button).performClick();
        SignInFragment signIn = shown(launch, R.id.launch_fragment_container);
        View form = signIn.getView();
        type(form, R.id.fragment_sign_in_email_edittext, email);
        // A wrong password for an existing account gets the wrong email or password alert.
        type(form, R.id.fragment_sign_in_password_edittext, "wrong12");
        assertEquals(string(R.string.error_wrong_email_password_title), alertAfterClick(form.findViewById(R.id.fragment_sign_in_button_sign_in)));
        leaveMidRequestAndReturn(screen, form, R.id.fragment_sign_in_button_sign_in, R.id.fragment_sign_in_progress_bar);

        type(form, R.id.fragment_sign_in_password_edittext, "secret1");
        form.findViewById(R.id.fragment_sign_in_button_sign_in).performClick();
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(launch));
        assertEquals(email, Utility.getVelbeRixUserEmail(context()));
        // The stored token is longer than the "Bearer " prefix alone, so a token follows it.
        assertTrue(Utility.getVelbeRixAccessToken(context()).length() > "Bearer ".length());
        // A new sign-in starts at day 1 with an unlock time stored.
        assertEquals(1, Utility.getCurrentDay(context()));
        assertFalse(Utility.getUnlockTime(context()).isEmpty());
        assertFalse(Utility.getVelbeRixUserID(context()).isEmpty());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(android.content.Context.ALARM_SERVICE));
        // Signing in scheduled the reminder: with the local hour at 10, its next alarm falls at
        // hour 17 local time.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));

        // With the backend stopped, the request fails and the server error alert shows. The
        // finally restarts the backend whatever the assertion does.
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
        ActivityController<LaunchScreenActivity> screen = Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        LaunchScreenActivity launch = screen.get();
        launch.findViewById(R.id.activity_launch_screen_sign_in_button).performClick();
        SignInFragment signIn = shown(launch, R.id.launch_fragment_container);
        // The forgot-password link replaces sign in within the same container.
        signIn.getView().findViewById(R.id.fragment_sign_in_forgot_password_textview).performClick();
        ForgotPasswordFragment forgot = shown(launch, R.id.launch_fragment_container);
        View form = forgot.getView();

        // An email no account uses doesn't get a 200, so onPostExecute shows the server error
        // alert.
        type(form, R.id.fragment_forgot_password_email_edittext, "nobody." + System.nanoTime() + "@example.com");
        assertEquals(string(R.string.error_server_error_title), alertAfterClick(form.findViewById(R.id.fragment_forgot_password_send_button)));
        leaveMidRequestAndReturn(screen, form, R.id.fragment_forgot_password_send_button, R.id.fragment_forgot_password_progress_bar);

        // An existing account gets the sent dialog; its OK pops the back stack to the sign-in
        // screen.
        type(form, R.id.fragment_forgot_password_email_edittext, email);
        assertEquals(string(R.string.forgot_password_sent_title), alertAfterClick(form.findViewById(R.id.fragment_forgot_password_send_button)));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(launch, R.id.launch_fragment_container) instanceof SignInFragment);
    }

    @Test
    public void job05_tabsOpenTheirScreensAndReTapPopsToRoot() {
        signedIn("secret1");
        MainActivity main = activity(MainActivity.class);
        // Home is the tab shown first.
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeScreenActivity);

        RxActivity rx = tab(main, MainActivity.RX_TAB_INDEX);
        rx.changeFragment(new RxDetailFragment());
        assertTrue(shown(rx, R.id.rx_fragment_container) instanceof RxDetailFragment);
        // Re-tapping the Rx tab returns the same activity and pops its stack back to the calendar
        // root.
        assertSame(rx, tab(main, MainActivity.RX_TAB_INDEX));
        assertTrue(shown(rx, R.id.rx_fragment_container) instanceof RxCalenderFragment);

        ListActivity lists = tab(main, MainActivity.LIST_TAB_INDEX);
        assertTrue(shown(lists, R.id.list_fragment_container) instanceof ListFragment);
        lists.changeFragment(new ListDetailFragment());
        assertTrue(shown(lists, R.id.list_fragment_container) instanceof ListDetailFragment);
        // Re-tapping the list tab pops ListDetailFragment off, leaving ListFragment.
        tab(main, MainActivity.LIST_TAB_INDEX);
        assertTrue(shown(lists, R.id.list_fragment_container) instanceof ListFragment);

        SettingsActivity settings = tab(main, MainActivity.SETTINGS_TAB_INDEX);
        settings.changeFragment(new AlertsFragment());
        assertTrue(shown(settings, R.id.settings_fragment_container) instanceof AlertsFragment);
        // Likewise the settings tab pops AlertsFragment off, back to SettingsFragment.
        tab(main, MainActivity.SETTINGS_TAB_INDEX);
        assertTrue(shown(settings, R.id.settings_fragment_container) instanceof SettingsFragment);

        // Each tab activity, recreated with saved state, ends with exactly one fragment. That is
        // the restored root; onCreate doesn't add a second one.
        for (Class<? extends android.support.v4.app.FragmentActivity> tab : java.util.Arrays.asList(RxActivity.class, ListActivity.class, SettingsActivity.class)) {
            android.support.v4.app.FragmentActivity recreated = Robolectric.buildActivity(tab).setup().recreate().get();
            idle();
            assertEquals(tab.getSimpleName(), 1, recreated.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
        }

        // hideTabWidget(true) sets the tab bar to GONE, and false brings it back.
        main.hideTabWidget(true);
        assertEquals(View.GONE, main.getTabWidget().getVisibility());
        main.hideTabWidget(false);
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());
    }

    @Test
    public void job06_homeTabShowsTheHomeScreen() {
        MainActivity main = activity(MainActivity.class);
        Activity home = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(home instanceof HomeScreenActivity);
        // The only visible text in the content view is the app name.
        assertEquals(string(R.string.app_name), texts(home.findViewById(android.R.id.content)).trim());
    }

    /**
     * Builds a fresh row view for the position and returns its day number's text colour.
     */
    private static int dayColor(ListView days, int position) {
        View row = days.getAdapter().getView(position, null, days);
        return ((TextView) row.findViewById(R.id.list_time_rx_calender_day_number)).getCurrentTextColor();
    }

    @Test
    public void job07_rxCalendarAdvancesTheDaySendsItAndColoursTheRows() {
        String email = signedIn("secret1");
        // Day 4 unlocked 25 hours ago. More than a day has passed, so opening the calendar moves
        // the user to day 5.
        storeDayAndUnlock(4, minutesAgo(25 * 60));
        RxCalenderFragment calendar = open(activity(MainActivity.class), MainActivity.RX_TAB_INDEX, R.id.rx_fragment_container);
        assertEquals(5, Utility.getCurrentDay(context()));

        ListView days = calendar.getView().findViewById(R.id.fragment_rx_calender_listview);
        // Thirty rows. With day 5 current, row 4 (day 5) is red, row 3 is black and row 5 is gray;
        // rows past the current day can't be opened.
        assertEquals(30, days.getAdapter().getCount());
        assertEquals(context().getResources().getColor(R.color.rx_details_heading_red), dayColor(days, 4));
        assertEquals(context().getResources().getColor(android.R.color.black), dayColor(days, 3));
        assertEquals(context().getResources().getColor(android.R.color.darker_gray), dayColor(days, 5));
        assertTrue(days.getAdapter().isEnabled(4));
        assertFalse(days.getAdapter().isEnabled(5));

        // The new day also reaches the backend: a fresh login, which stores the day the backend
        // returns, eventually reads 5.
        waitFor(() -> SignInFragment.login(email, "secret1", context()) == 200 && Utility.getCurrentDay(context()) == 5);
    }

    /**
     * Clicks the calendar row for the day, so day 3 is position 2, and returns the fragment that
     * takes the calendar's place.
     */
    private static RxDetailFragment openDay(RxActivity rx, int day) {
        RxCalenderFragment calendar = shown(rx, R.id.rx_fragment_container);
        ((ListView) calendar.getView().findViewById(R.id.fragment_rx_calender_listview)).performItemClick(null, day - 1, day - 1);
        return shown(rx, R.id.rx_fragment_container);
    }

    /**
     * Builds the first child view of the group and reads the text of one of its views.
     */
    private static String childText(ExpandableListView list, int group, int id) {
        View child = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
        return ((TextView) child.findViewById(id)).getText().toString();
    }

    @Test
    public void job08_rxDayDetailShowsItsSectionsAndOpensItsLists() {
        localHour(10);
        signedIn("secret1");
        // Unlocked only an hour ago, so the user stays on day 3.
        storeDayAndUnlock(3, minutesAgo(60));
        RxActivity rx = tab(activity(MainActivity.class), MainActivity.RX_TAB_INDEX);
        RxDetailFragment detail = openDay(rx, 3);
        ExpandableListView list = detail.getView().findViewById(R.id.fragment_rx_detail_expandable_listview);
        assertTrue(texts(list).contains("Day 3"));
        // Four sections. Each child shows the matching column of the day's row, in column order,
        // and the fourth also shows the day's quote.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());

        String[] columns = {"whatshappening", "whattowrite", "whattodo", "whatelse"};
        try (Cursor day = context().getContentResolver().query(VelbeRixContract.MainTableEntry.buildMainTableDayUri("3"), columns, null, null, null);
             Cursor quote = context().getContentResolver().query(VelbeRixContract.QuotesEntry.buildQuotesDayUri("3"), new String[]{"quote"}, null, null, null)) {
            day.moveToFirst();
            quote.moveToFirst();
            for (int group = 0; group < 4; group++) {
                assertEquals(day.getString(group), childText(list, group, R.id.list_item_rx_detail_textview));
            }
            assertEquals(quote.getString(0), childText(list, 3, R.id.list_item_rx_detail_quote_textview));
        }

        View whatElseHeader = list.getExpandableListAdapter().getGroupView(3, false, null, list);
        assertEquals(View.VISIBLE, whatElseHeader.findViewById(R.id.list_group_rx_what_else).getVisibility());
        // The flat position adds the list's header views. Clicking the what-else header, which
        // shows its marker, leaves that group collapsed.
        list.performItemClick(null, list.getHeaderViewsCount() + 3, 3);
        assertFalse(list.isGroupExpanded(3));

        Spanned whatToWrite = (Spanned) ((TextView) list.getExpandableListAdapter().getChildView(1, 0, true, null, list)
                .findViewById(R.id.list_item_rx_detail_textview)).getText();
        // The what-to-write text carries clickable spans. The first covers MOOD ELEVATORS and
        // opens list 2 in the Rx tab's container.
        ClickableSpan[] links = whatToWrite.getSpans(0, whatToWrite.length(), ClickableSpan.class);
        assertEquals("MOOD ELEVATORS", whatToWrite.subSequence(whatToWrite.getSpanStart(links[0]), whatToWrite.getSpanEnd(links[0])).toString());
        links[0].onClick(list);
        ListDetailFragment opened = shown(rx, R.id.rx_fragment_container);
        assertEquals(2, opened.mListNumber);
    }

    @Test
    public void job09_rxDayNoteIsSavedToTheDayAndShownAgain() {
        localHour(10);
        signedIn("secret1");
        storeDayAndUnlock(2, minutesAgo(60));
        MainActivity main = activity(MainActivity.class);
        RxActivity rx = tab(main, MainActivity.RX_TAB_INDEX);
        ExpandableListView list = openDay(rx, 2).getView().findViewById(R.id.fragment_rx_detail_expandable_listview);
        list.expandGroup(1);
        idle();
        // A tap on the note field starts RxDetailNotePadActivity for a result.
        tap(list.findViewById(R.id.list_item_rx_detail_edittext));
        writeInNotepad(rx, RxDetailNotePadActivity.class, R.id.activity_rx_notepad_edittext, R.id.activity_rx_notepad_button, "What I wrote today");

        // The written text is saved to the day's whattowriteupdate column and shown in the open
        // list.
        try (Cursor day = context().getContentResolver().query(VelbeRixContract.MainTableEntry.buildMainTableDayUri("2"),
                new String[]{"whattowriteupdate"}, null, null, null)) {
            day.moveToFirst();
            assertEquals("What I wrote today", day.getString(0));
        }
        assertEquals("What I wrote today", childText(list, 1, R.id.list_item_rx_detail_edittext));

        // After the re-tap pops to the calendar, reopening day 2 shows the saved note again.
        tab(main, MainActivity.RX_TAB_INDEX);
        list = openDay(rx, 2).getView().findViewById(R.id.fragment_rx_detail_expandable_listview);
        assertEquals("What I wrote today", childText(list, 1, R.id.list_item_rx_detail_edittext));
    }

    @Test
    public void job10_listsShowTheirLocksAndOpenTheOpenOnes() {
        // Only the current day is stored; no user is signed in.
        prefs().edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "5").commit();
        ListActivity lists = tab(activity(MainActivity.class), MainActivity.LIST_TAB_INDEX);
        ListFragment fragment = shown(lists, R.id.list_fragment_container);
        ListView rows = fragment.getView().findViewById(R.id.fragment_list_listview);
        // Six lists. With day 5, rows 0 to 2 can be opened and row 3 is locked until day 10, with
        // a lock, its text and a half-transparent image.
        assertEquals(6, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().isEnabled(2));
        assertFalse(rows.getAdapter().isEnabled(3));
        View locked = rows.getAdapter().getView(3, null, rows);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.list_item_lock).getVisibility());
        assertEquals("Get on Day 10", ((TextView) locked.findViewById(R.id.list_item_lock_text)).getText().toString());
        assertEquals(0.5f, locked.findViewById(R.id.list_item_list_image).getAlpha(), 0f);

        // Row position 2 opens list number 3.
        rows.performItemClick(null, 2, 2);
        ListDetailFragment detail = shown(lists, R.id.list_fragment_container);
        assertEquals(3, detail.mListNumber);
    }

    /**
     * Clicks list n at row n - 1 and returns the fragment that replaces the lists.
     */
    private static ListDetailFragment openList(ListActivity lists, int number) {
        ListFragment fragment = shown(lists, R.id.list_fragment_container);
        ((ListView) fragment.getView().findViewById(R.id.fragment_list_listview)).performItemClick(null, number - 1, number - 1);
        return shown(lists, R.id.list_fragment_container);
    }

    @Test
    public void job11_listNotesShowGrayedSuggestionsAndAreSaved() {
        RuntimeEnvironment.setQualifiers("ldpi");
        prefs().edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "11").commit();
        MainActivity main = activity(MainActivity.class);
        ListActivity lists = tab(main, MainActivity.LIST_TAB_INDEX);
        TextView note = openList(lists, 2).getView().findViewById(R.id.fragment_list_detail_noteview);
        // A list with no note yet shows its suggestions, grayed up to the end of the text.
        assertEquals(ListDetailFragment.LIST_MOOD_SUGGESTIONS, note.getText().toString());
        Spanned shown = (Spanned) note.getText();
        ForegroundColorSpan gray = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals(context().getResources().getColor(R.color.light_gray_color), gray.getForegroundColor());
        assertEquals(shown.length(), shown.getSpanEnd(gray));
        // Draws the note once onto a bitmap of the view's size, so its drawing code runs on this
        // content.
        note.draw(new Canvas(Bitmap.createBitmap(note.getWidth(), note.getHeight(), Bitmap.Config.ARGB_8888)));

        tap(note);
        ShadowActivity.IntentForResult request = shadowOf(lists).getNextStartedActivityForResult();
        ListDetailNotePadActivity pad = Robolectric.buildActivity(ListDetailNotePadActivity.class, request.intent).setup().get();
        type(pad.getWindow().getDecorView(), R.id.activity_list_detail_notepad_edittext, "Cardio\nA long walk");
        // Leaving with back instead of Done still hands the text back; it is saved as list 2's
        // note and shown.
        pad.onBackPressed();
        shadowOf(lists).receiveResult(request.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        idle();
        assertEquals("Cardio\nA long walk", note(2));
        assertEquals("Cardio\nA long walk", note.getText().toString());

        tab(main, MainActivity.LIST_TAB_INDEX);
        note = openList(lists, 5).getView().findViewById(R.id.fragment_list_detail_noteview);
        tap(note);
        writeInNotepad(lists, ListDetailNotePadActivity.class, R.id.activity_list_detail_notepad_edittext,
                R.id.activity_list_detail_notepad_button, ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS);
        // Saving text equal to list 5's suggestions stores it with a trailing "3. WHAT HAPPENED"
        // section added.
        assertEquals(ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS + "\n\n3. WHAT HAPPENED\n", note(5));
    }

    @Test
    public void job12_settingsOpenTheirScreensAndSignOut() {
        signedIn("secret1");
        MainActivity main = activity(MainActivity.class);
        SettingsActivity settings = tab(main, MainActivity.SETTINGS_TAB_INDEX);
        int[] rows = {R.id.fragment_settings_password, R.id.fragment_settings_rxday, R.id.fragment_settings_alerts, R.id.fragment_settings_about_this_app};
        Class<?>[] screens = {PasswordFragment.class, RxDayFragment.class, AlertsFragment.class, AboutThisAppAnimatedFragment.class};
        // Each settings row opens its own screen; re-tapping the tab pops back to the menu before
        // the next row.
        for (int i = 0; i < rows.length; i++) {
            SettingsFragment menu = shown(settings, R.id.settings_fragment_container);
            menu.getView().findViewById(rows[i]).performClick();
            assertEquals(screens[i], shown(settings, R.id.settings_fragment_container).getClass());
            tab(main, MainActivity.SETTINGS_TAB_INDEX);
        }

        SettingsFragment menu = shown(settings, R.id.settings_fragment_container);
        menu.getView().findViewById(R.id.settings_sign_out_button).performClick();
        // Confirming sign-out removes each user key from preferences, not just blanks them, and
        // starts the launch screen.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (String key : new String[]{Utility.SHARED_PREF_USER_ID_KEY, Utility.SHARED_PREF_ACCESS_TOKEN_KEY, Utility.SHARED_PREF_USER_EMAIL_KEY,
                Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, Utility.SHARED_PREF_USER_UNLOCK_TIME_KEY}) {
            assertFalse(key, prefs().contains(key));
        }
        assertEquals(LaunchScreenActivity.class.getName(), nextStarted(settings));
    }

    /**
     * Tapping the tab also pops the settings stack to its menu, so the row is clicked on
     * SettingsFragment.
     */
    private static <T extends Fragment> T openSetting(MainActivity main, int row) {
        SettingsActivity settings = tab(main, MainActivity.SETTINGS_TAB_INDEX);
        SettingsFragment menu = shown(settings, R.id.settings_fragment_container);
        menu.getView().findViewById(row).performClick();
        return shown(settings, R.id.settings_fragment_container);
    }

    @Test
    public void job13_changePasswordChangesItOnTheBackend() {
        String email = signedIn("secret1");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        View form = openSetting(main, R.id.fragment_settings_password).getView();
        type(form, R.id.fragment_password_current_edittext, "wrong12");
        type(form, R.id.fragment_password_new_edittext, "secret2");
        type(form, R.id.fragment_password_confirm_edittext, "secret2");
        // A wrong current password gets its own alert title.
        assertEquals(string(R.string.error_reset_password_currrent_title), alertAfterClick(form.findViewById(R.id.fragment_password_reset_button)));
        leaveMidRequestAndReturn(screen, form, R.id.fragment_password_reset_button, R.id.fragment_passowrd_progress_bar);

        type(form, R.id.fragment_password_current_edittext, "secret1");
        // With the right one, the success alert's OK returns to the settings menu. The backend
        // then answers 400 for the old password and 200 for the new.
        assertEquals(string(R.string.reset_password_title), alertAfterClick(form.findViewById(R.id.fragment_password_reset_button)));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown((SettingsActivity) main.getLocalActivityManager().getCurrentActivity(), R.id.settings_fragment_container) instanceof SettingsFragment);
        assertEquals(400, (int) SignInFragment.login(email, "secret1", context()));
        assertEquals(200, (int) SignInFragment.login(email, "secret2", context()));
    }

    @Test
    public void job14_resetRxDaySendsTheEarlierDay() {
        String email = signedIn("secret1");
        storeDayAndUnlock(7, minutesAgo(60));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        View form = openSetting(screen.get(), R.id.fragment_settings_rxday).getView();
        TextView day = form.findViewById(R.id.fragment_rx_day_edittext);
        // The field starts with the stored day.
        assertEquals("7", day.getText().toString());
        day.setText("5");
        // Even when the screen is left before the reply is handled, day 5 ends up stored.
        leaveMidRequestAndReturn(screen, form, R.id.fragment_rxday_reset_button, R.id.fragment_rxday_progress_bar);
        assertEquals(5, Utility.getCurrentDay(context()));
        day.setText("3");
        assertEquals(string(R.string.success_reset_rx_day_title), alertAfterClick(form.findViewById(R.id.fragment_rxday_reset_button)));
        assertEquals(3, Utility.getCurrentDay(context()));

        // The local day is set to 9, then a login brings back 3 from the backend, showing that the
        // reset was sent.
        prefs().edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "9").commit();
        assertEquals(200, (int) SignInFragment.login(email, "secret1", context()));
        assertEquals(3, Utility.getCurrentDay(context()));

        // With the backend stopped, a reset to 2 shows the server error alert and leaves the
        // stored day at 3.
        TestBackend.stop();
        try {
            day.setText("2");
            assertEquals(string(R.string.error_server_error_title), alertAfterClick(form.findViewById(R.id.fragment_rxday_reset_button)));
            assertEquals(3, Utility.getCurrentDay(context()));
        } finally {
            TestBackend.start();
        }
    }

    @Test
    public void job15_alertsSwitchCancelsAndSchedulesTheReminder() {
        localHour(10);
        signedIn("secret1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(android.content.Context.ALARM_SERVICE));
        // Signing in scheduled exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        MainActivity main = activity(MainActivity.class);
        View alerts = openSetting(main, R.id.fragment_settings_alerts).getView();
        View on = alerts.findViewById(R.id.fragment_alerts_on_button);
        View off = alerts.findViewById(R.id.fragment_alerts_off_button);
        assertEquals(View.VISIBLE, on.getVisibility());
        // The On button, shown while alerts are enabled, turns them off: the preference becomes
        // false and the alarm is cancelled.
        on.performClick();
        assertFalse(Utility.whatElseAlertsEnabled(context()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        alerts = openSetting(main, R.id.fragment_settings_alerts).getView();
        // Reopened, the screen hides On; Off turns alerts back on and schedules one alarm again.
        assertEquals(View.GONE, alerts.findViewById(R.id.fragment_alerts_on_button).getVisibility());
        alerts.findViewById(R.id.fragment_alerts_off_button).performClick();
        assertTrue(Utility.whatElseAlertsEnabled(context()));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void job16_reminderNotificationOpensTodaysWhatElse() {
        localHour(10);
        signedIn("secret1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(android.content.Context.ALARM_SERVICE));
        // Firing the scheduled reminder posts a notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        NotificationManager notifications = (NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        String text = reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        try (Cursor day = context().getContentResolver().query(VelbeRixContract.MainTableEntry.buildMainTableDayUri("1"),
                new String[]{"whatelse"}, null, null, null)) {
            day.moveToFirst();
            String[] words = day.getString(0).split("\\s+");
            // The text is day 1's what-else text, cut to its first 14 words and followed by "
            // ...".
            assertEquals(String.join(" ", java.util.Arrays.copyOf(words, 14)) + " ...", text);
        }

        // The notification's intent goes through the splash to MainActivity, which opens the Rx
        // tab on day 1's detail with the what-else group, index 3, expanded.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get();
        idle();
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        idle();
        RxActivity rx = (RxActivity) main.getLocalActivityManager().getCurrentActivity();
        RxDetailFragment detail = shown(rx, R.id.rx_fragment_container);
        assertEquals(1, detail.mPosition);
        assertTrue(((ExpandableListView) detail.getView().findViewById(R.id.fragment_rx_detail_expandable_listview)).isGroupExpanded(3));
    }

    @Test
    public void job17_aboutThisAppRunsItsWalkthroughThenExits() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        AboutThisAppAnimatedFragment about = openSetting(main, R.id.fragment_settings_about_this_app);
        View root = about.getView();
        ExpandableListView list = root.findViewById(R.id.fragment_about_this_app_expandable_listview);
        // The walkthrough hides the tab bar while it runs.
        assertEquals(View.GONE, main.getTabWidget().getVisibility());
        // By 4.5 s the welcome image is gone. By 12.7 s the first group shows its hand marker, and
        // one second later that group is expanded.
        idleFor(4500);
        assertEquals(View.GONE, root.findViewById(R.id.fragment_about_this_app_welcome_imageview).getVisibility());
        idleFor(12_700 - 4500);
        assertEquals(View.VISIBLE, ((View) list.getExpandableListAdapter().getGroup(0)).findViewById(R.id.list_group_rx_hand).getVisibility());
        idleFor(1000);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(View.GONE, root.findViewById(R.id.fragment_about_this_app_exit_button).getVisibility());
        // A pause and resume midway doesn't stop it. 32 s later all four groups are open, the exit
        // button shows and the tab bar is back.
        screen.pause().resume();
        idleFor(32_000);
        for (int group = 0; group < 4; group++) assertTrue(list.isGroupExpanded(group));
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_about_this_app_exit_button).getVisibility());
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());

        // Exit returns the settings tab to its menu.
        root.findViewById(R.id.fragment_about_this_app_exit_button).performClick();
        SettingsActivity settings = (SettingsActivity) main.getLocalActivityManager().getCurrentActivity();
        assertTrue(shown(settings, R.id.settings_fragment_container) instanceof SettingsFragment);
    }

    /**
     * With a 160dp-high screen, the walkthrough still reaches its exit button within 45 s.
     */
    @Test
    @Config(qualifiers = "h160dp")
    public void job17_walkthroughFinishesOnAScreenTooShortForItsGroups() {
        View root = openSetting(activity(MainActivity.class), R.id.fragment_settings_about_this_app).getView();
        idleFor(45_000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_about_this_app_exit_button).getVisibility());
    }

    @Test
    public void job18_providerReadsAndUpdatesTheBundledDatabase() {
        android.content.ContentResolver resolver = context().getContentResolver();
        try (Cursor day = resolver.query(VelbeRixContract.MainTableEntry.buildMainTableDayUri("30"), new String[]{"day", "dayname"}, null, null, null);
             Cursor quote = resolver.query(VelbeRixContract.QuotesEntry.buildQuotesDayUri("30"), new String[]{"quote", "author"}, null, null, null);
             Cursor notes = resolver.query(VelbeRixContract.NotesEntry.CONTENT_URI, null, null, null, null);
             Cursor list = resolver.query(VelbeRixContract.NotesEntry.buildNotesNumberUri("1"), new String[]{"note"}, null, null, null)) {
            // Day 30 has a row and a non-empty quote. The notes table holds six lists, and list 1
            // holds its suggestions, stored with literal \n sequences that the test turns into
            // line breaks.
            assertTrue(day.moveToFirst());
            assertEquals(30, day.getInt(0));
            assertTrue(quote.moveToFirst());
            assertFalse(quote.getString(0).isEmpty());
            assertEquals(6, notes.getCount());
            assertTrue(list.moveToFirst());
            assertEquals(ListDetailFragment.LIST_911_SUGGESTIONS, list.getString(0).replace("\\n", "\n"));
        }

        // An update by day URI, by note number URI and by CONTENT_URI with a number selection each
        // changes exactly one row, and the new values read back.
        ContentValues notes = new ContentValues();
        notes.put("whattowriteupdate", "mine");
        assertEquals(1, resolver.update(VelbeRixContract.MainTableEntry.buildMainTableDayUri("4"), notes, null, null));
        ContentValues note = new ContentValues();
        note.put("note", "four");
        assertEquals(1, resolver.update(VelbeRixContract.NotesEntry.buildNotesNumberUri("4"), note, null, null));
        note.put("note", "six");
        assertEquals(1, resolver.update(VelbeRixContract.NotesEntry.CONTENT_URI, note, "number = ?", new String[]{"6"}));
        assertEquals("four", note(4));
        assertEquals("six", note(6));
        try (Cursor day = resolver.query(VelbeRixContract.MainTableEntry.buildMainTableDayUri("4"), new String[]{"whattowriteupdate"}, null, null, null)) {
            day.moveToFirst();
            assertEquals("mine", day.getString(0));
        }
    }
}
