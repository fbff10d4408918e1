/*
 * Gathers backend endpoint URLs, shared-preference key names and static helpers. The helpers build
 * dismiss-only alert dialogs, validate email syntax, read and write the user's stored session
 * values, and count whole hours between dates. All stored values go through the default shared
 * preferences, so any class using these keys shares the same data; the splash screen reads the
 * user id key, for example. Endpoints are built once, when the class loads, from a base URL that
 * the velberix.baseURL system property can replace.
 */
package com.velberix;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
    private static final Pattern emailRegex = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Read once at class load. Each endpoint below is appended directly, so an override must end
     * with "/" or the paths join without a separator.
     */
    public static final String baseURL = System.getProperty("velberix.baseURL", "https://api-backend.example/");
    public static final String signUpURL = baseURL + "api/login/signup";
    public static final String signInURL = baseURL + "token";
    public static final String resetPasswordURL = baseURL + "api/Login/ChangePassword";
    public static final String forgotPasswordURL = baseURL + "api/login/forgotpassword";
    public static final String setCurrentDayURL = baseURL + "api/UserProfile/SetCurrentDay";

    public static final String SHARED_PREF_USER_ID_KEY = "shared_pref_user_id_key";
    public static final String SHARED_PREF_ACCESS_TOKEN_KEY = "shared_pref_user_access_token_key";
    public static final String SHARED_PREF_USER_EMAIL_KEY = "shared_pref_user_email_key";
    public static final String SHARED_PREF_USER_CURRENT_DAY_KEY = "shared_pref_user_current_day_key";
    public static final String SHARED_PREF_USER_WHAT_ELSE_ALERTS_ENABLED_KEY = "shared_pref_user_what_else_alert_key";
    public static final String SHARED_PREF_USER_UNLOCK_TIME_KEY = "shared_pref_user_unlock_time_key";

    public static AlertDialog getVelbeRixAlert(Context context, int titleID, int messageID){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(titleID);
        alertBuilder.setMessage(messageID);

        // A null listener means OK only dismisses the dialog.
        alertBuilder.setPositiveButton("Ok", null);
        AlertDialog ad = alertBuilder.create();
        // Lets a tap outside the dialog dismiss it as well.
        ad.setCanceledOnTouchOutside(true);

        return ad;
    }

    /**
     * Does the same as the overload above but takes literal strings instead of resource ids.
     */
    public static AlertDialog getVelbeRixAlert(Context context, String title, String message){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);

        alertBuilder.setPositiveButton("Ok", null);
        AlertDialog ad = alertBuilder.create();
        ad.setCanceledOnTouchOutside(true);

        return ad;
    }

    public static Boolean isValidEmail(String email){
        // matches() checks the entire input, not a substring.
        Matcher matcher = emailRegex.matcher(email);
        if (matcher.matches()){
            return true;
        }
        return false;
    }

    /**
     * Returns "" when no email has been stored.
     */
    public static String getVelbeRixUserEmail(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_USER_EMAIL_KEY, "");
    }

    public static String getVelbeRixUserID(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_USER_ID_KEY, "");
    }

    public static String getVelbeRixAccessToken(Context context){
        // The prefix is always added, so with no stored token the result is "Bearer ".
        return "Bearer " + PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_ACCESS_TOKEN_KEY, "");
    }

    public static int getCurrentDay(Context context){
        // Returns 1 when nothing is stored. A stored value that is not an integer makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_USER_CURRENT_DAY_KEY, "1"));
    }

    public static void setCurrentDay(Context context, String day){
        // Stored as a string, which getCurrentDay parses back. commit writes synchronously before
        // returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_PREF_USER_CURRENT_DAY_KEY, day).commit();
    }

    public static void setWhatElseAlert(Context context, Boolean alert){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHARED_PREF_USER_WHAT_ELSE_ALERTS_ENABLED_KEY, alert).commit();
    }

    public static Boolean whatElseAlertsEnabled(Context context){
        // Alerts count as enabled until a value has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_PREF_USER_WHAT_ELSE_ALERTS_ENABLED_KEY, true);
    }

    public static String getUnlockTime(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_USER_UNLOCK_TIME_KEY, "");
    }

    /**
     * Subtracts date1 from date2, so the result is negative when date2 is earlier.
     */
    public static long hoursBetweenDates(Date date1, Date date2){
        long diff = date2.getTime() - date1.getTime();

        // Truncates toward zero: 90 minutes gives 1, and minus 90 minutes gives -1.
        return TimeUnit.MILLISECONDS.toHours(diff);
    }
}
