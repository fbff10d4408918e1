package com.velberix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: the main looper, alerts, preferences, the backend and the local clock. */
final class Harness {
    /**
     * The counter keeps emails unique within one run. The nanoTime in newAccount keeps them apart
     * across runs against the same backend.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    private Harness() {}

    /** Starts the backend stand-in before each test and puts the default time zone back after it. */
    static TestRule backendAndZone() {
        return new ExternalResource() {
            private TimeZone zone;

            @Override
            protected void before() {
                // The default zone is JVM-wide, and localHour changes it, so it is saved here and
                // put back in after().
                zone = TimeZone.getDefault();
                // Its return value is the base that post appends paths to.
                TestBackend.start();
            }

            @Override
            protected void after() {
                TimeZone.setDefault(zone);
            }
        };
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static void idle() {
        // This runs only the tasks already due and does not move the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // This moves the looper clock forward and runs every delayed post that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work in the background. */
    static void waitFor(BooleanSupplier condition) {
        // Deadline of 10 s. The condition is checked before the deadline, so a condition that
        // holds after the last idle still passes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            try {
                // The sleep gives background threads time to deliver their results to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a new alert after the click and returns its title. */
    static String alertAfterClick(View button) {
        final AlertDialog before = latestAlert();
        button.performClick();
        // Comparing with the earlier alert by identity keeps an alert left over from a previous
        // click from counting. It must also be showing.
        waitFor(() -> latestAlert() != null && latestAlert() != before && latestAlert().isShowing());
        return title(latestAlert());
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The texts of the visible TextViews under the view, one a line. */
    static String texts(View view) {
        // A hidden view contributes nothing, and neither do its visible children.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder();
        // Depth-first: a view's own text comes before its children's.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    static String string(int id) {
        return context().getString(id);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static <T extends Fragment> T shown(FragmentActivity activity, int containerId) {
        // Pending commits run first, so the lookup sees the fragment that was just committed. A
        // wrong T fails with ClassCastException at the caller's assignment.
        idle();
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentById(containerId);
        return fragment;
    }

    static <T extends android.app.Activity> T activity(Class<T> cls) {
        // setup() drives the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Opens a tab of a new MainActivity the way a user taps it, and returns the tab's activity. */
    static <T> T tab(MainActivity main, int index) {
        // The tab host starts the tab's activity the first time its tab is opened.
        main.getTabWidget().getChildAt(index).performClick();
        idle();
        @SuppressWarnings("unchecked")
        T current = (T) main.getLocalActivityManager().getCurrentActivity();
        return current;
    }

    /** A form POST to the backend stand-in, with an Authorization header unless null; returns the status code. */
    static int post(String path, String authorization, String... fields) {
        try {
            StringBuilder body = new StringBuilder();
            // Fields come in name/value pairs, and only the values are encoded. For example,
            // ("email", "a b") gives "email=a+b". An odd count throws and is rethrown below.
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(TestBackend.start() + path).openConnection();
            // Writing a body makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            if (authorization != null) connection.setRequestProperty("Authorization", authorization);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For 400 and above, getInputStream throws, so the error stream is read instead. The
            // body is always drained.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                in.readAllBytes();
            }
            return status;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the AsyncTasks started so far have run. */
    static void awaitAsyncTasks() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so the latch trips only after
        // every task queued before it. Each task's onPostExecute is then still only posted; idle()
        // delivers it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new account on the backend; returns its email. */
    static String newAccount(String password) {
        String email = "user" + ACCOUNTS.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        // The signup status is not checked. A failed signup shows up later, when signing in.
        post("api/login/signup", null, "email", email, "password", password, "username", "");
        return email;
    }

    /** A new account, signed in through the app's own login. */
    static String signedIn(String password) {
        String email = newAccount(password);
        // This uses the app's static login, so the prefs hold what a real sign-in stores.
        SignInFragment.login(email, password, context());
        return email;
    }

    /** Sets the default time zone so that the local hour now is the given one. */
    static void localHour(int hour) {
        long now = new Date().getTime();
        // Epoch milliseconds are UTC, so this gives the UTC hour now.
        int utcHour = (int) ((now / 3_600_000L) % 24);
        // The result lies in -12..11. For example, hour 10 at UTC 23: floorMod(-1, 24) - 12 = 11,
        // giving GMT+11:00, and 23 + 11 = 34, which is 10 the next day.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d always writes a sign and two digits, for example "+11", "-05" or "+00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** An unlock time the given number of minutes before now, in the app's stored format. */
    static String minutesAgo(long minutes) {
        // Minutes are turned into milliseconds: 60 minutes is 3,600,000 ms.
        return new SimpleDateFormat(RxDaysManager.RX_UNLOCK_TIME_FORMAT).format(new Date(new Date().getTime() - minutes * 60_000L));
    }

    /** The stored text of a list's note. */
    static String note(int list) {
        try (Cursor c = context().getContentResolver().query(
                VelbeRixContract.NotesEntry.buildNotesNumberUri("" + list), new String[]{"note"}, null, null, null)) {
            // There is no check on moveToFirst. A list number with no row fails in getString.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    static void storeDayAndUnlock(int day, String unlockTime) {
        // Both values are stored as strings. commit() writes synchronously, so the next read sees
        // them.
        prefs().edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "" + day)
                .putString(Utility.SHARED_PREF_USER_UNLOCK_TIME_KEY, unlockTime).commit();
    }
}
