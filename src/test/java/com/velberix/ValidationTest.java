package com.velberix;

import static com.velberix.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input checks of the forms, each failing one with its alert, and the codes of SignInFragment.login. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    @Rule
    public final TestRule backendAndZone = backendAndZone();

    private static View form(Fragment fragment) {
        activity(LaunchScreenActivity.class).changeFragment(fragment);
        idle();
        return fragment.getView();
    }

    /** Fills the fields, presses the button and returns the alert's title and message. */
    private static String alert(View form, int button, int[] fields, String... values) {
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
        String title = alertAfterClick(form.findViewById(button));
        return title + ": " + shadowOf(latestAlert()).getMessage();
    }

    private static String expected(int title, int message) {
        return string(title) + ": " + string(message);
    }

    private static final String EMPTY = expected(R.string.error_empty_values_title, R.string.error_empty_values_message);
    private static final String BAD_EMAIL = expected(R.string.error_empty_email_title, R.string.error_empty_email_message);
    private static final String DIFFER = expected(R.string.error_match_password_title, R.string.error_match_password_message);
    private static final String SHORT = expected(R.string.error_short_password_title, R.string.error_short_password_message);

    @Test
    public void signUpChecksItsFields() {
        View form = form(new SignUpFragment());
        int button = R.id.fragment_sign_up_button_sign_up;
        int[] fields = {R.id.fragment_sign_up_email_edittext, R.id.fragment_sign_up_password_edittext, R.id.fragment_sign_up_confirm_password_edittext};
        assertEquals(EMPTY, alert(form, button, fields, "a@example.com", "secret1", "   "));
        assertEquals(BAD_EMAIL, alert(form, button, fields, "a@example", "secret1", "secret1"));
        assertEquals(DIFFER, alert(form, button, fields, "a@example.com", "secret1", "secret2"));
        assertEquals(SHORT, alert(form, button, fields, "a@example.com", "  abc  ", "  abc  "));
    }

    @Test
    public void signInChecksItsFields() {
        View form = form(new SignInFragment());
        int button = R.id.fragment_sign_in_button_sign_in;
        int[] fields = {R.id.fragment_sign_in_email_edittext, R.id.fragment_sign_in_password_edittext};
        assertEquals(EMPTY, alert(form, button, fields, "a@example.com", ""));
        assertEquals(BAD_EMAIL, alert(form, button, fields, "a.example.com", "secret1"));
    }

    @Test
    public void forgotPasswordChecksTheEmail() {
        View form = form(new ForgotPasswordFragment());
        int button = R.id.fragment_forgot_password_send_button;
        int[] fields = {R.id.fragment_forgot_password_email_edittext};
        assertEquals(EMPTY, alert(form, button, fields, " "));
        assertEquals(BAD_EMAIL, alert(form, button, fields, "a@b"));
    }

    @Test
    public void changePasswordChecksItsFields() {
        View form = form(new PasswordFragment());
        int button = R.id.fragment_password_reset_button;
        int[] fields = {R.id.fragment_password_current_edittext, R.id.fragment_password_new_edittext, R.id.fragment_password_confirm_edittext};
        assertEquals(expected(R.string.error_reset_password_fields_title, R.string.error_reset_password_fields_message),
                alert(form, button, fields, "", "secret2", "secret2"));
        assertEquals(DIFFER, alert(form, button, fields, "secret1", "secret2", "secret3"));
        assertEquals(SHORT, alert(form, button, fields, "secret1", "abc", "abc"));
    }

    @Test
    public void resetRxDayTakesOnlyAnEarlierDay() {
        prefs().edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "7").commit();
        View form = form(new RxDayFragment());
        int button = R.id.fragment_rxday_reset_button;
        int[] fields = {R.id.fragment_rx_day_edittext};
        assertEquals(expected(R.string.error_reset_rx_day_title, R.string.error_reset_password_fields_message), alert(form, button, fields, " "));
        assertEquals(expected(R.string.error_reset_rx_day_title, R.string.error_reset_rx_day_only_numbers), alert(form, button, fields, "-3"));
        assertEquals("Error: Zero is not a valid Rx day.", alert(form, button, fields, "0"));
        assertEquals(expected(R.string.error_match_password_title, R.string.error_reset_rx_day_cannot_jump), alert(form, button, fields, "8"));
        assertEquals(expected(R.string.error_match_password_title, R.string.error_reset_rx_day_cannot_jump), alert(form, button, fields, "99999999999"));
        assertEquals("Message: You are already on Rx day 7.", alert(form, button, fields, "7"));
        assertEquals("7", ((TextView) form.findViewById(R.id.fragment_rx_day_edittext)).getText().toString());

        prefs().edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "31").commit();
        assertEquals(expected(R.string.error_match_password_title, R.string.error_reset_rx_day_cannot_jump), alert(form, button, fields, "30"));
        assertEquals("30", ((TextView) form.findViewById(R.id.fragment_rx_day_edittext)).getText().toString());
    }

    @Test
    public void loginReturnsItsCodes() {
        String email = newAccount("secret1");
        assertEquals(200, (int) SignInFragment.login(email, "secret1", context()));
        awaitAsyncTasks();
        post("api/UserProfile/SetCurrentDay", Utility.getVelbeRixAccessToken(context()),
                "userID", Utility.getVelbeRixUserID(context()), "currentDay", "9", "UnlockTime", "2026-01-0210:11:12");
        prefs().edit().clear().commit();
        assertEquals(200, (int) SignInFragment.login(email, "secret1", context()));
        assertEquals(email, Utility.getVelbeRixUserEmail(context()));
        assertTrue(Utility.getVelbeRixAccessToken(context()).length() > "Bearer ".length());
        assertFalse(Utility.getVelbeRixUserID(context()).isEmpty());
        assertEquals(9, Utility.getCurrentDay(context()));
        assertEquals("2026-01-0210:11:12", Utility.getUnlockTime(context()));

        assertEquals(400, (int) SignInFragment.login(email, "secret2", context()));

        HttpServer server = TestBackend.server();
        server.createContext("/token", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            assertEquals("a 200 with an empty body", 500, (int) SignInFragment.login(email, "secret1", context()));
        } finally {
            server.removeContext("/token");
        }

        TestBackend.stop();
        try {
            assertEquals("backend unreachable", -1, (int) SignInFragment.login(email, "secret1", context()));
        } finally {
            TestBackend.start();
        }
    }
}
