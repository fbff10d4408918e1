/*
 * Shows one day of a program as an expandable list with a banner header and four sections: What's
 * Happening, What To Write, What To Do and What Else. Each section has one child row, and What To
 * Write also holds editable user notes while What Else also shows a quote. onCreateView reads the
 * day's row from the main table and from the quotes table, copies the strings into one array held
 * by RxDetailAdapter, and closes both cursors. The adapter styles section text with per-day spans,
 * some of which open a ListDetailFragment through the host RxActivity. Touching the notes starts
 * RxDetailNotePadActivity, and onActivityResult writes the returned text both to the database and
 * into the adapter's array.
 */
package com.velberix;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nirhart.parallaxscroll.views.ParallaxExpandableListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment to show each day's exercises
 * Touching the notes in What To Write opens the notepad activity
 * Notes are saved in onActivityResult
 */
public class RxDetailFragment extends Fragment {


    /**
     * Argument key for the day shown. It selects the database rows, the banner drawable and the
     * header label, and a missing key reads as 0.
     */
    public static final String POSITION_KEY = "db_position_key";
    /**
     * Optional argument key. When true, onCreateView expands What Else and scrolls to it, and when
     * absent it counts as false.
     */
    public static final String EXPAND_WHAT_ELSE_KEY = "expand_what_else_key";

    /**
     * Cursor column indexes that follow the order of MAINTABLE_COLUMNS, so reordering that array
     * means changing these too. The day number and day name are fetched but not read in this
     * class.
     */
    public static final int COL_DAY_NUMBER = 0;
    public static final int COL_DAY_NAME = 1;
    public static final int COL_WHATS_HAPPENING = 2;
    public static final int COL_WHAT_TO_WRITE = 3;
    public static final int COL_WHAT_TO_DO = 4;
    public static final int COL_WHAT_ELSE = 5;
    /**
     * Index 6 is also the slot of the user notes in the adapter's childData array, because
     * onCreateView places the notes seventh. Both uses rely on this one value.
     */
    public static final int COL_USER_NOTES = 6;

    /**
     * These indexes follow the order of QUOTES_COLUMNS. Index 0 is the day and is never read.
     */
    public static final int COL_QUOTE_TEXT = 1;
    public static final int COL_AUTHOR_NAME = 2;

    /**
     * Group titles in display order. Positions 0 to 3 are the group positions tested in the click
     * listener, getChildView and getGroupView, and they match the first four childData slots.
     */
    private static final String[] headers = {"What's Happening:", "What To Write:",
            "What To Do:", "What Else:"};
    /**
     * Projection for the main table, which the COL_ constants index by position. The last column
     * holds the user's notes and is the column onActivityResult updates.
     */
    private static final String[] MAINTABLE_COLUMNS = new String[]{
            "day",
            "dayname",
            "whatshappening",
            "whattowrite",
            "whattodo",
            "whatelse",
            "whattowriteupdate"
    };
    private static final String[] QUOTES_COLUMNS = new String[] {
            "day",
            "quote",
            "author"
    };

    private static final String YOU_CAM_BUNDLE_ID = "com.cyberlink.youcammakeup";
    /**
     * Request code for the notepad activity. onActivityResult ignores results that carry any other
     * code.
     */
    private static final int NOTEPAD_ACTIVITY_IDENTIFIER = 100;
    private static final String LOG_TAG = "RxDetailFragment";

    View mRootView;
    /**
     * Shown when What To Do is tapped. Its listener requests a new ad each time one is closed.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Day reported by Utility.getCurrentDay. lockWhatElse only considers locking when this value
     * is not past mPosition.
     */
    int mCurrentDay;
    int mPosition;
    boolean mExpandWhatElse;


    /**
     * Holds the strings copied from the cursors. onActivityResult edits its childData directly and
     * then asks it to redraw.
     */
    RxDetailAdapter mRxDetailAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_rx_detail, container, false);

        //initialize Interstitial ads, reloading after each close
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A fresh request on each close keeps an ad ready for the next tap on What To Do,
                // where show is only called once isLoaded is true.
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        });

        // Get arguments passed
        Bundle arguments = getArguments();

        if (arguments != null) {
            mPosition = arguments.getInt(POSITION_KEY);
            if (arguments.containsKey(EXPAND_WHAT_ELSE_KEY)) {
                mExpandWhatElse = arguments.getBoolean(EXPAND_WHAT_ELSE_KEY);
            } else {
                mExpandWhatElse = false;
            }
        } else {
            // mPosition then stays 0, and the queries and banner lookup below run for day 0.
            Log.e(LOG_TAG, "In Rx Detail Fragment without position key. CHECK");
        }

        // Initialize current day
        mCurrentDay = Utility.getCurrentDay(getActivity());

        // Set header image resource
        String imageString = "day_banner_" + mPosition;

        // Resolves the drawable by name, for example day_banner_7 for day 7. getIdentifier returns
        // 0 when no drawable has that name.
        int resId = getActivity().getResources().getIdentifier(imageString, "drawable",
                getActivity().getPackageName());


        // Query main table for the day
        Cursor cursor = getActivity().getContentResolver().query(
                        VelbeRixContract.
                                MainTableEntry.
                                buildMainTableDayUri("" + mPosition)
                ,
                MAINTABLE_COLUMNS,
                null,
                null,
                null
        );

        // Initialize quotes cursor
        Cursor quotesCursor = getActivity().getContentResolver().query(
                VelbeRixContract.QuotesEntry.buildQuotesDayUri("" + mPosition),
                QUOTES_COLUMNS,
                null,
                null,
                null
        );

        // If either table has no row for the day, return
        if (cursor == null || !cursor.moveToFirst() || quotesCursor == null || !quotesCursor.moveToFirst()) {
            // Returning here leaves the list without a header or adapter.
            if (cursor != null) {
                // Either cursor may be open even when the other is null or empty, so each one is
                // closed separately before leaving.
                cursor.close();
            }
            if (quotesCursor != null) {
                quotesCursor.close();
            }
            return mRootView;
        }


        // Initialize listview
        ParallaxExpandableListView listview = (ParallaxExpandableListView)
                mRootView.findViewById(R.id.fragment_rx_detail_expandable_listview);

        // Add header to listview
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.list_header_rx_detail,
                listview, false);

        ImageView headerImageView = (ImageView) header.findViewById(R.id.list_header_rx_detail_imageview);
        headerImageView.setImageResource(resId);

        TextView headerText = (TextView) header.findViewById(R.id.list_header_rx_detail_textview);
        headerText.setText("Day " + mPosition);
        headerText.setTypeface(headerText.getTypeface(), Typeface.BOLD);
        listview.addParallaxedHeaderView(header);


        // Initialize adapter
        mRxDetailAdapter = new RxDetailAdapter(getActivity(),
                headers,
                new String[]{
                        cursor.getString(COL_WHATS_HAPPENING),
                        cursor.getString(COL_WHAT_TO_WRITE),
                        cursor.getString(COL_WHAT_TO_DO),
                        cursor.getString(COL_WHAT_ELSE),
                        quotesCursor.getString(COL_QUOTE_TEXT),
                        quotesCursor.getString(COL_AUTHOR_NAME),
                        cursor.getString(COL_USER_NOTES)
                }
        );

        // Set adapter
        listview.setAdapter(mRxDetailAdapter);

        // The strings were already copied into the adapter's array, so both cursors can be closed
        // after setAdapter without affecting the list.
        cursor.close();
        quotesCursor.close();

        // Setup onGroupClick listener
        listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, long id) {

                // What Else stays collapsed while it is locked
                if (groupPosition == 3) {
                    // Returning true consumes the click, so the group does not expand while
                    // locked. When lockWhatElse returns false, the default toggling happens.
                    return lockWhatElse();

                } else if (groupPosition == 2){
                    // What To Do clicked, show interstitial ad if loaded
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }

                // Returning false lets ExpandableListView expand or collapse the tapped group as
                // usual.
                return false;
            }
        });

        // Expand What Else if requested
        if (mExpandWhatElse) {
            // Expanding in code does not go through onGroupClick, so the lock check in
            // lockWhatElse does not apply on this path.
            listview.expandGroup(3);
            // Scrolls the list toward the expanded What Else section.
            listview.setSelection(3);
        }

        return mRootView;
    }

    // Returns true while What Else is still locked
    private Boolean lockWhatElse() {
        // Only the current or a later day can be locked
        if ((mCurrentDay <= mPosition)) {
            // Worked example: the unlock time was saved at 09:30 today and it is now 14:00 on the
            // same day and year, so the method returns true. At 17:00, or on any other day, it
            // returns false, and an unlock time saved at 03:00 never locks. Days already past
            // (mCurrentDay greater than mPosition) are never locked.
            String unlockTime = Utility.getUnlockTime(getActivity());

            // A blank or empty unlock time means there is no lock.
            if (!unlockTime.trim().isEmpty()) {
                // Parse the saved date and time
                SimpleDateFormat parser = new SimpleDateFormat(RxDaysManager.RX_UNLOCK_TIME_FORMAT);

                try {
                    // The text must match the RxDaysManager.RX_UNLOCK_TIME_FORMAT pattern.
                    // Otherwise parse throws and the section is treated as unlocked.
                    Date date = parser.parse(unlockTime);
                    Calendar cal = Calendar.getInstance();

                    cal.setTime(date);

                    // Day of year of saved time
                    int savedDay = cal.get(Calendar.DAY_OF_YEAR);

                    // Hours of the saved time
                    int savedHour = cal.get(Calendar.HOUR_OF_DAY);

                    // Not locked if the unlock time was saved before 5am
                    if (savedHour < 5) {
                        return false;
                    }

                    // Current hour
                    int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    // Current day of year
                    int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

                    // Locked on the saved day until 5pm
                    if (currentDay == savedDay && Calendar.getInstance().get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                            && currentHour < 17) {
                        // Checking both the day of year and the year stops the same calendar date
                        // in another year from counting as the saved day.
                        return true;
                    }


                } catch (ParseException p) {
                    // A parse failure is only logged. Control falls through to the final return,
                    // so What Else counts as unlocked.
                    Log.e(LOG_TAG, "Parse exception in parsing unlock time. CHECK");
                }

            }



        }

        // else return false
        return false;
    }

    // Got results of notepad activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result intent there is no text to store. RxDetailNotePadActivity sets a result
        // intent whether it is closed by DONE or by back.
        if (data == null) return;

        if (requestCode == NOTEPAD_ACTIVITY_IDENTIFIER) {
            // The notepad returns the whole edited text, which replaces the stored notes rather
            // than being appended to them.
            String returnString = data.getStringExtra(RxDetailNotePadActivity.RETURN_TEXT_KEY);
            // Update to database and to current adapter
            ContentValues contentValues = new ContentValues();
            contentValues.put("whattowriteupdate",
                    returnString);

            // Writes the notes column of this day's row. The value is then mirrored in memory so
            // the list shows it without a new query.
            getActivity().getContentResolver().update(
                    VelbeRixContract.
                            MainTableEntry.
                            buildMainTableDayUri("" + mPosition),
                    contentValues,
                    null,
                    null
            );

            // COL_USER_NOTES doubles as the notes slot of childData, index 6.
            mRxDetailAdapter.childData[RxDetailFragment.COL_USER_NOTES] = returnString;

            // Redraws the rows so that getChildView puts the new notes into the EditText.
            mRxDetailAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Wraps a section's text in spans chosen by group and by mPosition, and any combination not
     * listed returns the text unstyled. Each case finds the first occurrence of a phrase with
     * indexOf and covers a fixed number of characters from there. Each case therefore depends on
     * its phrase appearing in that day's text. A new builder and new spans are made on every call,
     * because getChildView calls this each time a row is bound.
     */
    private SpannableStringBuilder getSpannableString(String text, int group) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        // Styles that can be applied
        final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD),
                italicSpan = new StyleSpan(Typeface.ITALIC),
                boldItalicSpan = new StyleSpan(Typeface.BOLD_ITALIC);

        // A span object can cover only one range of a Spannable, and setting the same object again
        // moves it. That is why a second bold range within one case uses a new StyleSpan instead
        // of reusing boldSpan.
        int startIndex, endIndex;

        // Build spannables based only on group
        if (group == 0) { // WhatsHappening

            // Switch on position for different text spans
            switch (mPosition) {
                case 8:
                    startIndex = text.indexOf("obsessive thinking");
                    // 18 is the length of the phrase, so the span covers exactly "obsessive
                    // thinking".
                    endIndex = startIndex + 18;
                    ssb.setSpan(boldItalicSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 16:
                    startIndex = text.indexOf("merging");
                    endIndex = startIndex + 7;
                    ssb.setSpan(italicSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    startIndex = text.indexOf("who it is you");
                    // This bold span runs 28 characters from the start of the phrase, so it also
                    // covers the text that follows the phrase.
                    endIndex = startIndex + 28;
                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 21:
                    startIndex = text.indexOf("should have happened");
                    endIndex = startIndex + 20;
                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 24:
                    startIndex = text.indexOf("not");
                    endIndex = startIndex + 3;
                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 22:
                    startIndex = text.indexOf("individuating");
                    endIndex = startIndex + 13;
                    ssb.setSpan(boldItalicSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }

        } else if (group == 1) { // WhatToWrite

            // Switch on position for different text spans
            switch (mPosition) {
                // Bolds "911" and makes the same range clickable, with a tap opening list 1. The
                // LinkMovementMethod set in getChildView is what delivers taps to these spans.
                case 2:

                    // 911 clickable span
                   startIndex = text.indexOf("911");
                    endIndex = startIndex + 3;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {

                            // Open List Details Fragment with the given list
                            openListDetailFragment(1);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;

                // Later linked phrases follow the same bold-plus-clickable pattern. Mood elevators
                // open list 2, red flags list 3, anger management list 4, dramalogue list 5 and
                // time management list 6.
                case 3:
                    // Mood elevators clickable span
                    startIndex = text.indexOf("MOOD ELEVATORS");
                    endIndex = startIndex + 14;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(2);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case 5:
                    // RED Flags clickable span
                    startIndex = text.indexOf("RED FLAGS");
                    endIndex = startIndex + 9;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(3);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case 7:
                    // Style "triggers" and "reacted"
                    startIndex = text.indexOf("triggers");
                    endIndex = startIndex + 8;

                    ssb.setSpan(boldItalicSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    startIndex = text.indexOf("reacted");
                    endIndex = startIndex + 7;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;

                case 8:
                    // RED Flags clickable span
                    startIndex = text.indexOf("RED FLAGS");
                    endIndex = startIndex + 9;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(3);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;

                // Two linked phrases appear in one text. The second bold range gets a new
                // StyleSpan so that boldSpan stays on RED FLAGS.
                case 10:

                    // RED Flags clickable span
                    startIndex = text.indexOf("RED FLAGS");
                    endIndex = startIndex + 9;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(3);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Anger management clickable span
                    startIndex = text.indexOf("ANGER MANAGEMENT");
                    endIndex = startIndex + 16;

                    ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(4);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;

                case 11:
                // Days 11 and 12 share the same DRAMALOGUE link by falling through to one case.
                case 12:

                    startIndex = text.indexOf("DRAMALOGUE");
                    endIndex = startIndex + 10;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(5);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;

                case 14:
                    // Time management clickable span
                    startIndex = text.indexOf("TIME MANAGEMENT");
                    endIndex = startIndex + 15;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(6);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;

                case 16:
                    startIndex = text.indexOf("but didn");
                    endIndex = startIndex + 18;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;
                // Combines the red flags link (list 3) and the dramalogue link (list 5), each bold
                // range with its own span object.
                case 28:

                    // RED Flags clickable span
                    startIndex = text.indexOf("RED FLAGS");
                    endIndex = startIndex + 9;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(3);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // DRAMALOGUE
                    startIndex = text.indexOf("DRAMALOGUE");
                    endIndex = startIndex + 10;

                    ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(5);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;
                // WHO and THINGS are both bold, and each uses its own span object.
                case 21:
                    // Bold the who
                    startIndex = text.indexOf("WHO");
                    endIndex = startIndex + 3;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    startIndex = text.indexOf("THINGS");
                    endIndex = startIndex + 6;

                    ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }

        } else if (group == 2) {

            // Switch on position for spans
            switch (mPosition) {

                // In What To Do, day 10 links anger management (list 4) and day 14 links mood
                // elevators (list 2).
                case 10:
                    // Anger management clickable span
                    startIndex = text.indexOf("ANGER MANAGEMENT");
                    endIndex = startIndex + 16;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(4);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case 12:
                    startIndex = text.indexOf("you did");
                    endIndex = startIndex + 7;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;

                case 14:
                    startIndex = text.indexOf("MOOD ELEVATORS!");
                    // The range is 15 characters, so it includes the exclamation mark after MOOD
                    // ELEVATORS.
                    endIndex = startIndex + 15;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(2);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

            }

        } else if (group == 3) {
            switch (mPosition) {
                // What Else on day 3 repeats the mood elevators link used in What To Write.
                case 3:
                    // Mood elevators clickable span
                    startIndex = text.indexOf("MOOD ELEVATORS");
                    endIndex = startIndex + 14;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.setSpan(new NoUnderlineClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Open List Details Fragment with the given list
                            openListDetailFragment(2);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 18:

                    // Bolds the first "was" and the first "is" that indexOf finds, with separate
                    // span objects.
                    startIndex = text.indexOf("was");
                    endIndex = startIndex + 3;

                    ssb.setSpan(boldSpan, startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    startIndex = text.indexOf("is");
                    endIndex = startIndex + 2;

                    ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    break;
            }
        }

        // Returned as a Spannable so that setText keeps the spans.
        return ssb;

    }

    /**
     * Opens the given list in a ListDetailFragment, which the host activity swaps in through
     * changeFragment. The cast requires this fragment to be hosted by an RxActivity.
     */
    private void openListDetailFragment(int listNumber) {
        Bundle bundle = new Bundle();

        // Pass the list number to ListDetails Fragment
        bundle.putInt(ListDetailFragment.LIST_NUMBER_KEY, listNumber);

        ListDetailFragment fragment = new ListDetailFragment();
        fragment.setArguments(bundle);

        // pass fragment to activity
        RxActivity activity = (RxActivity) getActivity();

        activity.changeFragment(fragment);

    }

    // Custom class to overcome underline in clickable span
    public static class NoUnderlineClickableSpan extends ClickableSpan {
        /**
         * White doubles as the marker for no color set. updateDrawState leaves the paint color
         * alone unless setColor gave a different value, so passing white is the same as never
         * calling setColor.
         */
        private int color = Color.WHITE;
        public void setColor(int color) {
            this.color= color;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            // The base ClickableSpan.updateDrawState is not called, so neither the link color nor
            // an underline is applied. The span draws like the surrounding styled text.
            ds.setUnderlineText(false);

            if (color != Color.WHITE) {
                ds.setColor(color);
            }
        }

        /**
         * Does nothing by default. Every span created in getSpannableString overrides it.
         */
        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Class to hold expandable list adapter.
     */
    private class RxDetailAdapter extends BaseExpandableListAdapter {

        private Context context;
        private String[] headers;
        /**
         * Layout: indexes 0 to 3 are the four section texts in group order, 4 is the quote, 5 is
         * its author and 6 is the user notes. The fragment's onActivityResult writes index 6
         * directly.
         */
        private String[] childData;


        // First parameter -> List header titles, second parameter -> list child items
        public RxDetailAdapter(Context context, String[] headers, String[] childData) {
            this.context = context;
            this.headers = headers;
            this.childData = childData;

        }

        // Gets child view
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            // Each group has one child, so the group position picks the section text from
            // childData.
            String childText = childData[groupPosition];

            // Recycled rows are reused, so every branch of the switch below sets the visibility of
            // all three extra views. That way a row taken from another group cannot keep stale
            // views.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_rx_detail, null);
            }

            TextView childTextView = (TextView) convertView.findViewById(R.id.list_item_rx_detail_textview);

            // Needed for taps on ClickableSpan ranges to reach their onClick.
            childTextView.setMovementMethod(LinkMovementMethod.getInstance());
            childTextView.setText(getSpannableString(childText, groupPosition));

            // Initialize quote and author views
            final TextView quoteTextView = (TextView) convertView.findViewById(R.id.list_item_rx_detail_quote_textview);
            final TextView authorTextView = (TextView) convertView.findViewById(R.id.list_item_rx_detail_author_textview);
            final EditText userNoteEditText = (EditText) convertView.findViewById(R.id.list_item_rx_detail_edittext);


            switch (groupPosition) {
                // What's Happening header
                case 0:
                    userNoteEditText.setVisibility(View.GONE);
                    quoteTextView.setVisibility(View.GONE);
                    authorTextView.setVisibility(View.GONE);
                    break;

                // What To Write header
                case 1:
                    userNoteEditText.setVisibility(View.VISIBLE);

                    // Get current text for user notes from cursor
                    userNoteEditText.setText(childData[COL_USER_NOTES]);

                    // Open notePad activity when clicked on touch
                    userNoteEditText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Only the finger lift starts the notepad, so one tap launches it once
                            // rather than on both down and up.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                                EditText touchedEditText = (EditText) view;

                                // Character index under the touch point, passed on so the notepad
                                // can place its cursor there.
                                int offset = touchedEditText.getOffsetForPosition(motionEvent.getX(),
                                        motionEvent.getY());

                                // Pass edit text and offset position to notepad activity
                                Intent intent = new Intent(getActivity(), RxDetailNotePadActivity.class);
                                intent.putExtra(RxDetailNotePadActivity.CURSOR_KEY, offset);
                                // Sends the notes held in childData, which onActivityResult keeps
                                // in step with the database.
                                intent.putExtra(RxDetailNotePadActivity.TEXT_KEY, childData[COL_USER_NOTES]);
                                // Started from the fragment, so the result arrives in this
                                // fragment's onActivityResult with NOTEPAD_ACTIVITY_IDENTIFIER.
                                startActivityForResult(intent, NOTEPAD_ACTIVITY_IDENTIFIER);
                            }

                            // Returning false also leaves the touch to the EditText's own
                            // handling.
                            return false;

                        }
                    });

                    quoteTextView.setVisibility(View.GONE);
                    authorTextView.setVisibility(View.GONE);
                    break;

                // What To Do header
                case 2:
                    userNoteEditText.setVisibility(View.GONE);
                    quoteTextView.setVisibility(View.GONE);
                    authorTextView.setVisibility(View.GONE);
                    break;

                // What Else header
                case 3:
                    userNoteEditText.setVisibility(View.GONE);
                    // The quote and its author come from slots 4 and 5 of childData, which were
                    // filled from the quotes cursor.
                    quoteTextView.setVisibility(View.VISIBLE);
                    // Quote text
                    quoteTextView.setText(childData[4]);
                    quoteTextView.setTypeface(quoteTextView.getTypeface(), Typeface.BOLD);
                    authorTextView.setVisibility(View.VISIBLE);
                    // Quote author
                    authorTextView.setText("- " + childData[5]);
                    break;
            }

            return convertView;
        }

        // Gets number of groups
        @Override
        public int getGroupCount() {
            // Always 4, the length of the headers array.
            return this.headers.length;
        }

        // Gets top level list header view
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            String headerTitle = this.headers[groupPosition];

            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_group_rx_detail, null);
            }

            // Set header text
            TextView header = (TextView) convertView.findViewById(R.id.list_group_rx_header);
            header.setText(headerTitle);
            header.setTypeface(header.getTypeface(), Typeface.BOLD);

            // Hide or show layout for each header
            ImageView topDivider = (ImageView) convertView.findViewById(R.id.list_group_rx_top_divider);
            TextView whatElseTextView = (TextView) convertView.findViewById(R.id.list_group_rx_what_else);

            switch (groupPosition) {
                case 0:
                    topDivider.setVisibility(View.VISIBLE);
                    whatElseTextView.setVisibility(View.GONE);
                    break;
                case 1:
                    topDivider.setVisibility(View.GONE);
                    whatElseTextView.setVisibility(View.GONE);
                    break;
                case 2:
                    topDivider.setVisibility(View.GONE);
                    whatElseTextView.setVisibility(View.GONE);
                    break;
                case 3:
                    topDivider.setVisibility(View.GONE);
                    // Recomputed each time the row is bound, so the lock label reflects
                    // lockWhatElse at that moment, for example after notifyDataSetChanged.
                    if (lockWhatElse()) {
                        whatElseTextView.setVisibility(View.VISIBLE);
                        whatElseTextView.setTypeface(whatElseTextView.getTypeface(), Typeface.BOLD);
                    } else {
                        whatElseTextView.setVisibility(View.GONE);
                    }
                    break;
            }

            return convertView;
        }

        // Gets child data from a position
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Each group has exactly one child, its own section's text.
            return this.childData[groupPosition];
        }

        // Returns group header title
        @Override
        public Object getGroup(int groupPosition) {
            return this.headers[groupPosition];
        }

        // Returns expandable list id
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Always 0, since every group has a single child.
            return childPosition;
        }

        // Gets child count of list
        @Override
        public int getChildrenCount(int groupPosition) {
            // One child per group: the section's text, with the extra views chosen in
            // getChildView.
            return 1;
        }

        // Gets group id
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // Gets if ids are stable
        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not declared stable.
            return false;
        }

        // Returns if child is selectable
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows cannot be selected as list items.
            return false;
        }

    }


}
