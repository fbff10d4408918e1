/*
 * Checks under Robolectric how RxDaysManager.setCurrentDay moves the stored Rx day on and how
 * setLocalNotificationForToday schedules the reminder. Each case first sets the local hour, the
 * stored day and the unlock time through Harness helpers, then makes one call to the code under
 * test. The two private helpers each reduce that call to one value, the new day or the count of
 * scheduled alarms, so each test reads as a table of cases.
 */
package com.velberix;

import static com.velberix.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules by which RxDaysManager moves the Rx day on and schedules the 17:00 reminder. */
@RunWith(RobolectricTestRunner.class)
public class RxDaysManagerTest {
    @Rule
    public final TestRule backendAndZone = backendAndZone();

    /** The day after setCurrentDay, from the given day, local hour and unlock time (minutes ago, or none). */
    private static int dayAfter(int day, int hour, Integer unlockedMinutesAgo) {
        localHour(hour);
        // A null unlock age is stored as an empty string, which stands for no stored unlock time.
        storeDayAndUnlock(day, unlockedMinutesAgo == null ? "" : minutesAgo(unlockedMinutesAgo));
        RxDaysManager.setCurrentDay(context());
        return Utility.getCurrentDay(context());
    }

    @Test
    public void setCurrentDayAdvancesByItsRules() {
        // Day 4 at 03:00, unlocked 24h01m ago, moves to 5 even before 05:00. An unlock 10 hours
        // ago moves the day at 06:00 but not at 04:00. At 07:00, an unlock 3 hours ago (04:00)
        // lies before 05:00 today and advances, while 1 hour ago (06:00) does not. A future unlock
        // never advances.
        assertEquals("24 hours passed", 5, dayAfter(4, 3, 24 * 60 + 1));
        assertEquals("a later day from 05:00", 5, dayAfter(4, 6, 10 * 60));
        assertEquals("a later day before 05:00", 4, dayAfter(4, 4, 10 * 60));
        assertEquals("unlocked before 05:00 today, now after", 5, dayAfter(4, 7, 3 * 60));
        assertEquals("unlocked from 05:00 today", 4, dayAfter(4, 7, 60));
        assertEquals("unlock time in the future", 4, dayAfter(4, 12, -25 * 60));

        // Day 31 stays 31 even after 48 hours, and the next check shows that the first ten
        // characters of the unlock time were not replaced by those of the current time.
        assertEquals("frozen past day 30", 31, dayAfter(31, 12, 48 * 60));
        assertNotEquals("left as it was", minutesAgo(0).substring(0, 10), Utility.getUnlockTime(context()).substring(0, 10));

        // With no stored unlock time the day stays 3, yet a non-empty unlock time is written.
        assertEquals("no stored unlock time", 3, dayAfter(3, 12, null));
        assertFalse(Utility.getUnlockTime(context()).isEmpty());
    }

    @Test
    public void unlockingDayEightAsksForAReview() {
        // On day 7, an unlock 25 hours old means opening RxActivity advances to day 8, and the
        // review dialog must be the latest alert and still showing.
        storeDayAndUnlock(7, minutesAgo(25 * 60));
        activity(RxActivity.class);
        assertEquals(8, Utility.getCurrentDay(context()));
        assertEquals(string(R.string.app_review_dialog_title), title(latestAlert()));
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void unlockingDayTwelveRewritesTheDramalogueList() {
        // Note 5 is seeded with the day-one stock text plus entries 3 and 4, which hold only their
        // WHAT HAPPENED lines.
        String user = ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS
                + "\n\n3. WHAT HAPPENED\nMissed my call\n\n4. WHAT HAPPENED\nLate again";
        ContentValues values = new ContentValues();
        values.put("note", user);
        context().getContentResolver().update(VelbeRixContract.NotesEntry.buildNotesNumberUri("5"), values, null, null);

        // Moving from day 11 to 12 replaces the stock head with LIST_DRAMA_SUGGESTIONS and adds
        // empty WHAT I DID and WHAT I SHOULD HAVE DONE parts to each entry, keeping the user's
        // lines.
        assertEquals(12, dayAfter(11, 12, 25 * 60));
        assertEquals(ListDetailFragment.LIST_DRAMA_SUGGESTIONS
                + "\n\n3. WHAT HAPPENED\nMissed my call\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n"
                + "\n\n4. WHAT HAPPENED\nLate again\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n", note(5));
    }

    /** How many reminders stand scheduled after setLocalNotificationForToday. */
    private static int scheduled(int day, int hour, Integer unlockedMinutesAgo, boolean alerts) {
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Every alarm left on the shadow is cancelled first, so alarms from earlier calls in the
        // same test do not count toward the result.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        localHour(hour);
        storeDayAndUnlock(day, unlockedMinutesAgo == null ? "" : minutesAgo(unlockedMinutesAgo));
        Utility.setWhatElseAlert(context(), alerts);
        RxDaysManager.setLocalNotificationForToday(context());
        return shadowOf(alarms).getScheduledAlarms().size();
    }

    @Test
    public void reminderIsScheduledOnlyForAnUnlockTodayBefore17() {
        // At 10:00, an unlock 60 minutes ago (09:00 today) gives one alarm. An unlock 6 hours ago
        // (04:00) falls before 05:00 and one 20 hours ago falls yesterday, so neither schedules.
        // Hour 18 is past 17:00.
        assertEquals(1, scheduled(3, 10, 60, true));
        assertEquals("after 17:00", 0, scheduled(3, 18, 60, true));
        assertEquals("unlocked before 05:00", 0, scheduled(3, 10, 6 * 60, true));
        assertEquals("unlocked yesterday", 0, scheduled(3, 10, 20 * 60, true));
        assertEquals("alerts off", 0, scheduled(3, 10, 60, false));
        assertEquals("past day 30", 0, scheduled(31, 10, 60, true));
        assertEquals("no unlock time", 0, scheduled(3, 10, null, true));
    }
}
