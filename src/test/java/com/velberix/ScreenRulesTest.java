/*
 * Checks screen rules that depend on the current day and the unlock time. These cover whether the
 * What Else group of the Rx detail screen can expand, which lists are enabled and what lock label
 * each shows, how note 5 is rewritten when its notepad returns text, and which characters each
 * list grays as stock suggestions. Each helper sets the day, builds the screen or calls the static
 * formatter under Robolectric, and returns one value to assert on.
 */
package com.velberix;

import static com.velberix.Harness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The locks and text rules of the Rx day, Lists and list screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    @Rule
    public final TestRule backendAndZone = backendAndZone();

    private static void setDay(int day) {
        // The day is stored as a string, and commit writes it synchronously, so the screen built
        // next sees it.
        prefs().edit().putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "" + day).commit();
    }

    /** Whether a tap opens What Else of the shown day, at the local hour, after an unlock minutes ago. */
    private static boolean whatElseOpens(int hour, int currentDay, int shownDay, int unlockedMinutesAgo) {
        localHour(hour);
        storeDayAndUnlock(currentDay, minutesAgo(unlockedMinutesAgo));
        Bundle args = new Bundle();
        args.putInt(RxDetailFragment.POSITION_KEY, shownDay);
        RxDetailFragment detail = new RxDetailFragment();
        detail.setArguments(args);
        // The fragment is placed on a LaunchScreenActivity, and idle() is called before its view
        // is read.
        activity(LaunchScreenActivity.class).changeFragment(detail);
        idle();
        ExpandableListView list = detail.getView().findViewById(R.id.fragment_rx_detail_expandable_listview);
        // ListView click positions count header views, so the header count is added to reach group
        // 3, the What Else group. Whether that group expanded is the result.
        list.performItemClick(null, list.getHeaderViewsCount() + 3, 3);
        return list.isGroupExpanded(3);
    }

    @Test
    public void whatElseStaysShutOnItsUnlockDayUntil17() {
        // At 10:00, day 3 shown on day 3 with an unlock at 09:00 stays shut. From 17:00, on an
        // earlier shown day, or with an unlock before 05:00 or on an earlier day, it opens.
        assertFalse(whatElseOpens(10, 3, 3, 60));
        assertTrue("from 17:00", whatElseOpens(18, 3, 3, 60));
        assertTrue("an earlier day", whatElseOpens(10, 3, 2, 60));
        assertTrue("unlocked before 05:00", whatElseOpens(10, 3, 3, 6 * 60));
        assertTrue("unlocked on an earlier day", whatElseOpens(10, 3, 3, 20 * 60));
    }

    @Test
    public void listsUnlockOnTheirDaysWithTheirLabels() {
        // days[open] is a day on which exactly open lists are enabled: day 1 enables none and day
        // 14 all six. unlockDays[row] is the day named in that row's lock label.
        int[] days = {1, 2, 3, 5, 10, 11, 14};
        int[] unlockDays = {2, 3, 5, 10, 11, 14};
        for (int open = 0; open < days.length; open++) {
            setDay(days[open]);
            ListFragment fragment = shown(activity(ListActivity.class), R.id.list_fragment_container);
            ListView rows = fragment.getView().findViewById(R.id.fragment_list_listview);
            for (int row = 0; row < 6; row++) {
                String where = "day " + days[open] + ", list " + (row + 1);
                // Rows before index open must be enabled and have an empty label. Later rows read
                // "Get on Day" plus their unlock day, e.g. on day 5 (open 3), row 3 reads Get on
                // Day 10.
                assertEquals(where, row < open, rows.getAdapter().isEnabled(row));
                TextView label = rows.getAdapter().getView(row, null, rows).findViewById(R.id.list_item_lock_text);
                assertEquals(where, row < open ? "" : "Get on Day " + unlockDays[row], texts(label).trim());
            }
        }
    }

    /** Note 5 after its notepad returned the text, on the given day. */
    private static String savedDrama(int day, String text) {
        setDay(day);
        // The drama fragment is opened inside the ListActivity found on MainActivity's list tab.
        ListActivity lists = tab(activity(MainActivity.class), MainActivity.LIST_TAB_INDEX);
        Bundle args = new Bundle();
        args.putInt(ListDetailFragment.LIST_NUMBER_KEY, 5);
        ListDetailFragment drama = new ListDetailFragment();
        drama.setArguments(args);
        lists.changeFragment(drama);
        idle();
        // onActivityResult is called directly with request code 200 and the text under
        // RETURN_TEXT_KEY, standing for the notepad's result.
        drama.onActivityResult(200, Activity.RESULT_OK, new Intent().putExtra(ListDetailNotePadActivity.RETURN_TEXT_KEY, text));
        return note(5);
    }

    @Test
    public void dramaListAddsItsNextHeadingUnlessTheTextEndsWithOne() {
        String stock = ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS;
        // From day 12 the stock text gets heading 3 with the long template. Before day 12, text
        // without a heading gets "1. WHAT HAPPENED" joined with no line break. Text already ending
        // in a heading, short before day 12 or long from day 12, is saved unchanged.
        assertEquals("from day 12", stock + "\n\n3. WHAT HAPPENED\n\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n", savedDrama(12, stock));
        assertEquals("no heading yet", "My notes1. WHAT HAPPENED\n", savedDrama(5, "My notes"));
        String ended = stock + "\n\n3. WHAT HAPPENED\n";
        assertEquals("before day 12", ended, savedDrama(5, ended));
        String endedLong = stock + "\n\n3. " + ListDetailFragment.LIST_DRAMA_TEMPLATE + "\n";
        assertEquals("from day 12", endedLong, savedDrama(12, endedLong));
    }

    /** The characters of the text that the list shows grayed, in order. */
    private static String grayed(int list, String text) {
        // A character counts as grayed if any ForegroundColorSpan covers it. The span's color is
        // not checked.
        Spanned shown = ListDetailFragment.getEditTextStringWithSuggestions(text, context(), list);
        StringBuilder gray = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (shown.getSpans(i, i + 1, ForegroundColorSpan.class).length > 0) gray.append(text.charAt(i));
        }
        return gray.toString();
    }

    @Test
    public void eachListGraysItsStockSuggestions() {
        // The array is indexed by list number. Slot 0 is unused and list 5 is checked separately
        // by day, so both slots are null.
        String[] stock = {null, ListDetailFragment.LIST_911_SUGGESTIONS, ListDetailFragment.LIST_MOOD_SUGGESTIONS,
                ListDetailFragment.LIST_REDFLAGS_SUGGESTIONS, ListDetailFragment.LIST_ANGER_SUGGESTIONS, null,
                ListDetailFragment.LIST_TIME_SUGGESTIONS};
        for (int list : new int[]{1, 2, 3, 4, 6}) {
            // Stock text set between the user's lines must be grayed exactly, and text without it
            // must have nothing grayed.
            assertEquals(stock[list], grayed(list, "Mine\n" + stock[list] + "\nMore"));
            assertEquals("", grayed(list, "Only my own words"));
        }

        setDay(11);
        String mine = "\n\nMy own\n\n";
        // On day 11 the day-one stock text and the short heading are gray, while the user's words,
        // the blank lines and the final line break are not.
        assertEquals(ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS + "3. WHAT HAPPENED",
                grayed(5, ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS + mine + "3. WHAT HAPPENED\n"));

        setDay(12);
        String template = ListDetailFragment.LIST_DRAMA_TEMPLATE;
        // From day 12 a numbered long template ending in a line break is grayed. In the last case,
        // a template at the very end with no line break is not grayed, while LIST_DRAMA_STORY_2
        // inside the text is.
        assertEquals(ListDetailFragment.LIST_DRAMA_SUGGESTIONS + "10. " + template,
                grayed(5, ListDetailFragment.LIST_DRAMA_SUGGESTIONS + mine + "10. " + template + "\n"));
        assertEquals("a template not ended by a line break", ListDetailFragment.LIST_DRAMA_STORY_2,
                grayed(5, "Mine" + mine + ListDetailFragment.LIST_DRAMA_STORY_2 + mine + "3. " + template));
    }
}
