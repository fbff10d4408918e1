/*
 * Advances the user's program day once its stored unlock time has passed, and keeps the server
 * record and a 17:00 reminder alarm in step. setCurrentDay compares the unlock time, kept as text
 * in RX_UNLOCK_TIME_FORMAT, with the clock, and calls unlockNextDay when a new day is due. That
 * raises the stored day by one, saves the present moment as the next unlock time, which also
 * schedules the reminder, and posts day and time to the server. Reaching day 8 shows a review
 * prompt and reaching day 12 rewrites note 5.
 */
package com.velberix;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RxDaysManager {

    private static final String LOG_TAG = "RxDaysManager";

    /**
     * Unlock times are written and parsed with this one pattern; if it changed, strings already
     * stored would throw ParseException and setCurrentDay would stop advancing the day.
     */
    public static final String RX_UNLOCK_TIME_FORMAT = "yyyy-MM-ddHH:mm:ss"; // ----> DO NOT CHANGE THIS!
    public static final String NOTIFICATION_TEXT_KEY = "notif_text_key";
    /**
     * Scheduling and cancelling build the PendingIntent with this same code and receiver, which is
     * how cancelLocalNotification finds the alarm.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 123;
    private static final int NOTIFICATION_WORD_LIMIT = 14;

    /**
     * Advances at most one day per call. A due unlock is either 24 or more hours after the unlock
     * time, or the first 05:00 after it: unlocked at 22:00, the day stays put at 04:00 next
     * morning and advances at 05:00; unlocked at 03:00, it advances at 05:00 the same day;
     * unlocked at 10:00, not before 05:00 next day.
     */
    public static void setCurrentDay(Context context) {
        // Uses > 30, so day 30 can still advance to 31; from 31 on, neither this nor the reminder
        // runs.
        if (Utility.getCurrentDay(context) > 30) {
            return;
        }

        String unlockTime = Utility.getUnlockTime(context);

        if (!unlockTime.trim().isEmpty()) {

            SimpleDateFormat formatter = new SimpleDateFormat(RX_UNLOCK_TIME_FORMAT);
            try {
                Date unlockDate = formatter.parse(unlockTime);
                System.out.println("Unlock Time: " + unlockDate);

                Date currentDate = new Date();
                long diffInHours = Utility.hoursBetweenDates(unlockDate, currentDate);
                System.out.println("Hour Difference: " + diffInHours);
                // A negative hour count ends the check with no change; 24 or more advances
                // whatever the clock hour.
                if (diffInHours < 0) {
                    return;
                } else if (diffInHours >= 24) {
                    unlockNextDay(context);
                    return;
                }

                Calendar currentDateCal = Calendar.getInstance();
                int currentHour = currentDateCal.get(Calendar.HOUR_OF_DAY);
                int currentDay = currentDateCal.get(Calendar.DAY_OF_YEAR);
                int currentYear = currentDateCal.get(Calendar.YEAR);

                Calendar unlockDateCal = Calendar.getInstance();
                unlockDateCal.setTime(unlockDate);
                int unlockDay = unlockDateCal.get(Calendar.DAY_OF_YEAR);
                int unlockYear = unlockDateCal.get(Calendar.YEAR);

                Log.e(LOG_TAG, "current Day: " + currentDay + " unlock Day: " + unlockDay + " current Hour: " + currentHour);

                // Across a year change, today's day-of-year is raised by the unlock's so it
                // compares as later: unlocked on day 365, on day 1 of the next year the value
                // becomes 366.
                if (unlockYear != -1 && unlockYear < currentYear) {
                    currentDay += unlockDay;
                }

                if (currentDay > unlockDay && currentHour >= 5) {
                    unlockNextDay(context);
                    return;
                } else if (unlockDateCal.get(Calendar.HOUR_OF_DAY) < 5 && currentDay == unlockDay && currentHour >= 5) {
                    unlockNextDay(context);
                    return;
                }
            } catch (ParseException e) {
                Log.e(LOG_TAG, "Error parsing unlock time. Should not happen. CHECK");
                return;
            }
        }
        else {
            Log.e(LOG_TAG, "No unlock Time found in set currentDay. Should not happen. CHECK");
            // Nothing is advanced on this path; the present moment becomes the unlock time, so the
            // next day falls due by the rules above.
            emptyServerUnlockTimeFix(context);
        }
    }

    /**
     * Stores the present moment as unlock time and posts to the server; the post formats its own
     * timestamp, so the two are taken a moment apart.
     */
    public static void emptyServerUnlockTimeFix(Context context) {
        saveUnlockTime(context);
        setCurrentDayOnServer(context);
    }

    private static void unlockNextDay(Context context) {
        int nextDay = Utility.getCurrentDay(context) + 1;
        // Written with commit(), which finishes before returning, so the write is done before the
        // unlock time, reminder and post below run.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "" + nextDay).commit();
        saveUnlockTime(context);
        setCurrentDayOnServer(context);

        if (nextDay == 12) {
            updateDramalogueText(context);
        }

        if (nextDay == 8) {
            showReviewAlert(context);
        }
    }

    /**
     * A dialog the user cannot cancel by tapping outside it; the positive button opens the app's
     * store page through the market scheme and falls back to the web page when no app handles that
     * scheme. Showing it needs a context tied to a window, such as the activity RxCalenderFragment
     * passes into setCurrentDay.
     */
    private static void showReviewAlert(final Context context) {
        final String appPackageName = context.getPackageName();

        new AlertDialog
                .Builder(context)
                .setCancelable(false)
                .setTitle(R.string.app_review_dialog_title)
                .setMessage(R.string.app_review_dialog_description)
                .setPositiveButton(R.string.app_review_dialog_positive_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.app_review_dialog_negitive_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Rewrites note 5 so each numbered WHAT HAPPENED entry gets WHAT I DID and WHAT I SHOULD HAVE
     * DONE headings, fills the two example entries with sample answers, and writes the note back.
     * When no row is found nothing changes.
     */
    private static void updateDramalogueText(Context context) {
        String[] columns = {"number", "note"};
        Uri uri = VelbeRixContract.NotesEntry.buildNotesNumberUri("5");
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The stored note holds backslash-n pairs, turned into real line breaks here; the
            // rewritten note is saved with real breaks.
            String note = cursor.getString(1).replace("\\n", "\n");

            cursor.close();

            // Marks where heading insertion starts: 1 when no entry is filled, 3 once both example
            // entries have been filled just below.
            int previousParts = 1;
            if (note.indexOf("1. WHAT HAPPENED\nForgot our anniversary\n\n2. WHAT HAPPENED\nFlirted with my friend") > -1) {
                previousParts = 3;
                note = note.replace("1. WHAT HAPPENED\nForgot our anniversary\n\n2. WHAT HAPPENED\nFlirted with my friend",
                        "1. WHAT HAPPENED\nForgot our anniversary\nWHAT I DID\nCried. Yelled at him. Started a huge fight\n" +
                                "WHAT I SHOULD HAVE DONE\nReminded him it was coming up and it was important to me\n\n" +
                                "2. WHAT HAPPENED\nFlirted with my friend\nWHAT I DID\nPretended it didn't happen but stopped hanging out with my friend\n" +
                                "WHAT I SHOULD HAVE DONE\nTold him how embarrassed and disrespected I felt");
            }

            // Counted after the example rewrite; the loop closes entry i-1 by putting headings
            // just before heading i, so i runs from previousParts+1 up to the last entry.
            int parts = ListDetailFragment.getCountOfSubString(note, "WHAT HAPPENED");
            for (int i = previousParts + 1; i <= parts; i++) {
                String[] results = note.split(Pattern.quote(i + ". WHAT HAPPENED"), 2);
                if (results.length > 1) {
                    // One character, the line break before the heading, is dropped first: text
                    // ending in two breaks before heading 3 keeps one, then gets the empty
                    // headings and three breaks before heading 3.
                    note = removeLastCharacterFromString(results[0]) + "WHAT I DID\n\nWHAT I SHOULD HAVE DONE\n\n\n" + i + ". WHAT HAPPENED" + results[1];
                }
            }
            // The last entry has no following heading to split on, so its empty headings are added
            // at the end, unless it is example entry 2, filled in above.
            if (previousParts == 1 || parts >= previousParts) {
                // With only the two example entries, parts is 2 and previousParts 3, so nothing is
                // appended here.
                note += "\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n";
            }

            // Catches example entries that picked up empty headings above, as when previousParts
            // stayed 1, and swaps in the sample answers.
            note = note.replace("1. WHAT HAPPENED\nForgot our anniversary\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n",
                    "1. WHAT HAPPENED\nForgot our anniversary\nWHAT I DID\nCried. Yelled at him. Started a huge fight\n" +
                            "WHAT I SHOULD HAVE DONE\nReminded him it was coming up and it was important to me").
                    replace("2. WHAT HAPPENED\nFlirted with my friend\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n",
                            "2. WHAT HAPPENED\nFlirted with my friend\nWHAT I DID\nPretended it didn't happen but stopped hanging out with my friend\n" +
                                    "WHAT I SHOULD HAVE DONE\nTold him how embarrassed and disrespected I felt");

            ContentValues updatedNoteRow = new ContentValues();
            updatedNoteRow.put("note", note);
            context.getContentResolver().update(VelbeRixContract.NotesEntry.buildNotesNumberUri("5"), updatedNoteRow, null, null);

        }
    }

    /**
     * Returns "" for null or empty input, otherwise the string without its last character.
     */
    private static String removeLastCharacterFromString(String string) {
        if (string != null && string.length() > 0) {
            string = string.substring(0, string.length() - 1);
        }
        else {
            string = "";
        }
        return string;
    }

    /**
     * Records the present moment as the unlock time, and calls setLocalNotificationForToday only
     * after the write.
     */
    private static void saveUnlockTime(Context context) {
        Date date = new Date();

        SimpleDateFormat dateFormat = new SimpleDateFormat(RX_UNLOCK_TIME_FORMAT);
        String currentDateString = dateFormat.format(date);

        Log.e(LOG_TAG, "Current Date Time : " + currentDateString);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(Utility.SHARED_PREF_USER_UNLOCK_TIME_KEY, currentDateString).commit();

        setLocalNotificationForToday(context);
    }

    /**
     * The task is an inner class, so a throwaway RxDaysManager instance serves as its outer
     * object.
     */
    private static void setCurrentDayOnServer(Context context) {
        (new RxDaysManager()).new SetCurrentDayOnServerTask(context).execute();
    }

    /**
     * Schedules a 17:00 alarm for today only when the day is 30 or below, reminders are enabled,
     * the unlock time falls on today's day of the year at 05:00 or later, and the clock is before
     * 17:00. Unlocked at 09:00 and called at 10:00 sets the alarm; unlocked at 03:00, or called at
     * 17:00, sets none.
     */
    public static void setLocalNotificationForToday(Context context) {
        if (Utility.getCurrentDay(context) > 30) {
            return;
        }
        if (!Utility.whatElseAlertsEnabled(context))
            return;

        String unlockTime = Utility.getUnlockTime(context);

        if (unlockTime.trim().isEmpty()) {
            Log.e(LOG_TAG, "No unlock Time found in setLocalNotification. CHECK");
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(RxDaysManager.RX_UNLOCK_TIME_FORMAT);
        try {
            Date unlockDate = formatter.parse(unlockTime);
            Calendar currentDateCal = Calendar.getInstance();
            int currentHour = currentDateCal.get(Calendar.HOUR_OF_DAY);
            int currentDay = currentDateCal.get(Calendar.DAY_OF_YEAR);

            Calendar unlockDateCal = Calendar.getInstance();
            unlockDateCal.setTime(unlockDate);
            int unlockHour = unlockDateCal.get(Calendar.HOUR_OF_DAY);
            int unlockDay = unlockDateCal.get(Calendar.DAY_OF_YEAR);

            if (currentDay != unlockDay || currentHour >= 17 || unlockHour < 5) {
                return;
            }
            Log.e(LOG_TAG, "current Day: " + currentDay + " unlock Day: " + unlockDay + " current Hour: " + currentHour);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Error parsing unlock time in setLocalNotification. CHECK");
            return;
        }
        Log.v(LOG_TAG, "Scheduling Local Notification");

        // Today's date at 17:00:00; milliseconds stay as taken from the present moment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(NOTIFICATION_TEXT_KEY, getLocalNotificationString(context));
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent and replaces
        // its text, and AlarmManager.set with a matching PendingIntent replaces the earlier alarm,
        // so one reminder is pending at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Builds reminder text from the first 14 whitespace-separated words of today's whatelse, each
     * followed by a space, then "...": 20 words give 14 words and "...", an empty column gives
     * just "...". Returns "" when no row is found.
     */
    private static String getLocalNotificationString(Context context) {
        int currentDay = Utility.getCurrentDay(context);
        String what_else = "";
        Cursor cursor = context.getContentResolver().query(VelbeRixContract.MainTableEntry.buildMainTableDayUri("" + currentDay), MAINTABLE_COLUMNS, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            what_else = cursor.getString(COL_WHAT_ELSE);
            cursor.close();
        }
        else {
            Log.e(LOG_TAG, "Error in getting mainTable cursor. CHECK");
            return "";
        }

        StringTokenizer st = new StringTokenizer(what_else);
        what_else = "";
        for (int i = 0; i < NOTIFICATION_WORD_LIMIT && st.hasMoreTokens(); i++) {
            what_else += st.nextToken() + " ";
        }
        what_else += "...";

        return what_else;
    }

    /**
     * Builds an Intent that matches the scheduled one, since PendingIntent matching ignores
     * extras, so the alarm set with the same request code is cancelled.
     */
    public static void cancelLocalNotification(Context context) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);

    }

    /**
     * Posts the user ID, current day and an unlock time to the same endpoint RxDayFragment uses;
     * the reply is only logged and nothing is retried.
     */
    private class SetCurrentDayOnServerTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String unlockTime;

        public SetCurrentDayOnServerTask(Context context) {
            this.context = context;

            SimpleDateFormat dateFormat = new SimpleDateFormat(RX_UNLOCK_TIME_FORMAT);
            // Taken when the task is created, on the calling thread, while the day is read later
            // in doInBackground.
            this.unlockTime = dateFormat.format(new Date());
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<BasicNameValuePair> keyValuePairs = new ArrayList<BasicNameValuePair>(3);
            keyValuePairs.add(new BasicNameValuePair("userID", Utility.getVelbeRixUserID(context)));
            keyValuePairs.add(new BasicNameValuePair("currentDay", Utility.getCurrentDay(context) + ""));
            keyValuePairs.add(new BasicNameValuePair("UnlockTime", unlockTime));

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Utility.setCurrentDayURL);
            httpPost.setHeader("Authorization", Utility.getVelbeRixAccessToken(context));
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(keyValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    Log.e(RxDaysManager.LOG_TAG, "Done setting Current Day on Server");
                }
                else {
                    Log.v(RxDaysManager.LOG_TAG, "Status Code from setCurrentDay: " + statusCode);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Projection for the main table query; positions must match the COL_ indices below.
     */
    private static final String[] MAINTABLE_COLUMNS = {
            "day",
            "whatelse",
    };

    // These indices are tied to MAINTABLE_COLUMNS.  If MAINTABLE_COLUMNS changes, these
    // must change.
    private static final int COL_DAY_NUMBER = 0;
    private static final int COL_WHAT_ELSE = 1;
}
