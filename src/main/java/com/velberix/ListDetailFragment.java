/*
 * Shows one numbered list: a banner image chosen by the list number, and an EditText filled with
 * that list's stored note, read through the content resolver. A tap on the note (told apart from a
 * scroll by a small dp distance) starts ListDetailNotePadActivity with the text and the tapped
 * offset. onActivityResult takes the edited text, appends a fresh numbered entry header for list
 * 5, writes the text back with update and shows it again. Both onCreateView and onActivityResult
 * pass the text through getEditTextStringWithSuggestions, which greys the built-in sample text.
 * mListNumber, taken from the arguments, keys both the query and the update.
 */
package com.velberix;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListDetailFragment extends Fragment {
    private static final String LOG_TAG = ListDetailFragment.class.getSimpleName();

    /**
     * Column indexes into NOTES_COLUMNS: number is 0 and note is 1, so getString(COL_NOTE_TEXT)
     * reads the note.
     */
    public static final int COL_NOTE_TEXT = 1;
    public static final int COL_NOTE_NUMBER = 0;

    View mRootView;
    EditText mEditText;

    /**
     * Largest movement in dp, as measured by distance(), that still counts as a tap; a press that
     * moves farther is treated as a scroll and does not open the notepad.
     */
    private static final int MAX_CLICK_DISTANCE = 15;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private final int NOTEPAD_ACTIVITY_IDENTIFIER = 200;

    /**
     * Touch-down coordinates and the tap flag are shared between the ACTION_DOWN, ACTION_MOVE and
     * ACTION_UP cases of the note's touch listener.
     */
    private float pressedX;
    private float pressedY;
    private boolean stayedWithinClickDistance;

    /**
     * Header that onActivityResult appends for list 5 while the current day is below 12; the
     * display code greys its last occurrence.
     */
    public static final String LIST_DRAMA_ONE_TEMPLATE = "WHAT HAPPENED";
    /**
     * Full three-part header used for list 5 from day 12 on; onActivityResult appends it with a
     * number prefix and a trailing newline, and the display code searches for its last copy
     * followed by a newline.
     */
    public static final String LIST_DRAMA_TEMPLATE =
            "WHAT HAPPENED\n" +
                    "\n" +
                            "WHAT I DID\n" +
                    "\n" +
                            "WHAT I SHOULD HAVE DONE";

    /**
     * Sample blocks for lists 1, 2, 3, 4 and 6; getEditTextStringWithSuggestions greys a block
     * only while the note contains it verbatim, so editing a single character of it removes the
     * highlight.
     */
    public static final String LIST_911_SUGGESTIONS =
            "Susie         555-555-5555\n" +
                    "Ezmy         888-888-8888\n" +
                    "Livy           222-222-2222";
    public static final String LIST_MOOD_SUGGESTIONS =
            "Cardio\n" +
                    "Nails\n" +
                    "Find an inspiring Ted Talk";
    public static final String LIST_REDFLAGS_SUGGESTIONS =
            "Very few friends\n" +
                    "Always flirting\n" +
                    "Rude to restaurant servers";

    public static final String LIST_ANGER_SUGGESTIONS =
            "10 bullet points of what you disliked about the ex\n" +
                    "Boxing lessons \n" +
                    "New playlist of revenge songs";

    public static final String LIST_TIME_SUGGESTIONS =
            "Re-organize my schedule\n" +
                    "De-clutter my closet\n" +
                    "Set limits on time-wasters";

    /**
     * Sample entries for list 5 before day 12, checked one at a time and also as the combined
     * LIST_DRAMA_ONE_SUGGESTIONS block.
     */
    public static final String LIST_DRAMA_ONE_SUGGESTION1 =
            "1. WHAT HAPPENED\n" +
                    "Forgot our anniversary";
    public static final String LIST_DRAMA_ONE_SUGGESTION2 =
            "2. WHAT HAPPENED\n" +
                    "Flirted with my friend";
    public static final String LIST_DRAMA_ONE_SUGGESTIONS =
            "1. WHAT HAPPENED\n" +
                    "Forgot our anniversary" +
                    "\n\n" +
                    "2. WHAT HAPPENED\n" +
                    "Flirted with my friend";

    /**
     * Sample entries for list 5 from day 12 on; LIST_DRAMA_SUGGESTIONS joins the two with a blank
     * line, the same spacing onActivityResult puts before a new entry.
     */
    public static final String LIST_DRAMA_STORY_1 =
            "1. WHAT HAPPENED\n" +
                    "Forgot our anniversary\n" +
                    "WHAT I DID\n" +
                    "Cried. Yelled at him. Started a huge fight\n" +
                    "WHAT I SHOULD HAVE DONE\n" +
                    "Reminded him it was coming up and it was important to me";
    public static final String LIST_DRAMA_STORY_2 =
            "2. WHAT HAPPENED\n" +
                    "Flirted with my friend\n" +
                    "WHAT I DID\n" +
                    "Pretended it didn't happen but stopped hanging out with my friend\n" +
                    "WHAT I SHOULD HAVE DONE\n" +
                    "Told him how embarrassed and disrespected I felt";

    public static final String LIST_DRAMA_SUGGESTIONS = LIST_DRAMA_STORY_1 + "\n\n" + LIST_DRAMA_STORY_2;

    /**
     * Bundle key for the 1-based list number that ListFragment puts into the arguments.
     */
    public static final String LIST_NUMBER_KEY = "list_number_key";

    /**
     * Projection for the notes query; the order of these names defines COL_NOTE_NUMBER and
     * COL_NOTE_TEXT.
     */
    private static final String[] NOTES_COLUMNS = {
            "number",
            "note",
    };

    int mListNumber;
    MainActivity mMainActivity;

    public ListDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity's parent is cast to MainActivity; onPause and onResume use it to
        // switch the selected tab.
        mMainActivity = ((MainActivity) getActivity().getParent());
        mRootView = inflater.inflate(R.layout.fragment_list_detail, container, false);
        Bundle arguments = getArguments();
        // Without arguments mListNumber stays 0, so the banner name becomes list_detail_banner_0
        // and the query asks for note number 0.
        if (arguments != null) {
            mListNumber = arguments.getInt(LIST_NUMBER_KEY);
        }

        String bannerResourceString = "list_detail_banner_" + mListNumber;

        // Looks the banner up by name at runtime: list 3, for example, gives drawable
        // list_detail_banner_3. getIdentifier returns 0 when no such drawable exists.
        int resId = getActivity().getResources().getIdentifier(bannerResourceString, "drawable", getActivity().getPackageName());
        ImageView imageView = (ImageView) mRootView.findViewById(R.id.fragment_list_detail_imageview);
        imageView.setImageResource(resId);

        ImageView backImageView = (ImageView) mRootView.findViewById(R.id.fragment_list_detail_back_image);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });


        Cursor notesCursor = getActivity().getContentResolver().query(VelbeRixContract.NotesEntry.buildNotesNumberUri("" + mListNumber),
                NOTES_COLUMNS, null, null, null);
        // Only the first row is read. When the query finds no row, mEditText stays unset and no
        // touch listener is attached, so the notepad cannot be opened from this screen.
        if (notesCursor != null && notesCursor.moveToFirst()) {
            mEditText = ((NotePadEditText) mRootView.findViewById(R.id.fragment_list_detail_noteview));
            String noteText = notesCursor.getString(COL_NOTE_TEXT);
            // The cursor is closed right after the single read, since nothing else uses it.
            notesCursor.close();

            // Turns two-character backslash-n sequences in the stored text into real line breaks
            // before display.
            noteText = noteText.replace("\\n", "\n");
            mEditText.setText(getEditTextStringWithSuggestions(noteText, getActivity(), mListNumber));
            // A tap (not a scroll) opens the note in the full-screen notepad
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            pressedX = event.getX();
                            pressedY = event.getY();
                            stayedWithinClickDistance = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Once the finger drifts more than MAX_CLICK_DISTANCE dp, the flag is
                            // cleared and stays cleared until the next ACTION_DOWN, so moving back
                            // near the start point does not restore the tap.
                            if (stayedWithinClickDistance && distance(pressedX, pressedY, event.getX(), event.getY()) > MAX_CLICK_DISTANCE) {
                                stayedWithinClickDistance = false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (stayedWithinClickDistance) {
                                // The character offset under the finger becomes the notepad's
                                // cursor position. The displayed text is sent along with it, so
                                // the offset lies within the text it refers to.
                                int cursorPosition = mEditText.getOffsetForPosition(event.getX(), event.getY());
                                Intent intent = new Intent(getActivity(), ListDetailNotePadActivity.class);
                                intent.putExtra(ListDetailNotePadActivity.CURSOR_POSITION_KEY, cursorPosition);
                                intent.putExtra(ListDetailNotePadActivity.TEXT_KEY, mEditText.getText().toString());

                                startActivityForResult(intent, NOTEPAD_ACTIVITY_IDENTIFIER);
                            }
                            break;
                    }

                    // Returning false leaves the event to the EditText itself, so scrolling and
                    // its normal touch handling keep working.
                    return false;
                }
            });
        } else if (notesCursor != null) {
            notesCursor.close();
        }

        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Skips results that carry no data; the notepad's save path always returns an intent.
        if (intent == null) {
            return;
        }

        switch (requestCode) {
            case NOTEPAD_ACTIVITY_IDENTIFIER:
                String returnedString = intent.getStringExtra(ListDetailNotePadActivity.RETURN_TEXT_KEY);

                // List 5 gets a new empty numbered entry after each edit. Example: before day 12,
                // text holding one "WHAT HAPPENED" plus newline gets a blank line and then "2.
                // WHAT HAPPENED" with a newline; text holding none gets "1. WHAT HAPPENED" with no
                // leading blank line.
                if (mListNumber == 5) {
                    String stripped = returnedString.trim();
                    int strippedLength = stripped.length();

                    if (Utility.getCurrentDay(getActivity()) < 12) {
                        // If the trimmed text ends with the header in any letter case and is
                        // longer than it, the last entry is still empty. Nothing is appended then,
                        // so repeated saves do not stack headers.
                        if (strippedLength > LIST_DRAMA_ONE_TEMPLATE.length() &&
                                stripped.substring(strippedLength - LIST_DRAMA_ONE_TEMPLATE.length()).equalsIgnoreCase(LIST_DRAMA_ONE_TEMPLATE)) {
                            Log.e(LOG_TAG, "drama one template already present");
                        } else {
                            // Counts existing entries by the header followed by a newline, so a
                            // header typed without a line break after it is not counted.
                            int numberOfDramas = getCountOfSubString(returnedString, "WHAT HAPPENED" + "\n");
                            if (numberOfDramas == 0) {
                                returnedString = returnedString + (numberOfDramas + 1) + ". WHAT HAPPENED" + "\n";
                            } else {
                                returnedString = returnedString + "\n\n" + (numberOfDramas + 1) + ". WHAT HAPPENED" + "\n";
                            }
                        }
                    } else {
                        // Same check as the short header, made case-insensitively against the full
                        // three-part header.
                        if (strippedLength > LIST_DRAMA_TEMPLATE.length() &&
                                stripped.substring(strippedLength - LIST_DRAMA_TEMPLATE.length()).equalsIgnoreCase(LIST_DRAMA_TEMPLATE)) {
                            Log.e(LOG_TAG, "drama template already present");
                        } else {
                            int numberOfDramas = getCountOfSubString(returnedString, "WHAT HAPPENED" + "\n");
                            if (numberOfDramas == 0) {
                                returnedString = returnedString + (numberOfDramas + 1) + ". WHAT HAPPENED" + "\n\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n";
                            } else {
                                returnedString = returnedString + "\n\n" + (numberOfDramas + 1) + ". WHAT HAPPENED" + "\n\nWHAT I DID\n\nWHAT I SHOULD HAVE DONE\n";
                            }
                        }
                    }
                }

                // The edited text, including any appended header, replaces the stored note for
                // this list and is redisplayed with the same highlighting used on creation.
                ContentValues contentValues = new ContentValues();
                contentValues.put("note", returnedString);

                getActivity().getContentResolver().update(VelbeRixContract.NotesEntry.buildNotesNumberUri("" + mListNumber), contentValues, null, null);
                mEditText.setText(ListDetailFragment.getEditTextStringWithSuggestions(returnedString, getActivity(), mListNumber));
                break;
        }
    }

    /**
     * Euclidean distance between two touch points, converted from pixels to dp so the tap
     * threshold is the same on every screen density. Example: 30 px at density 2.0 is 15 dp, which
     * is not above the limit.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private float pxToDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    /**
     * The substring is compiled as a regular expression and non-overlapping matches are counted,
     * so callers must pass text without regex metacharacters; the header used here has none.
     */
    public static int getCountOfSubString(String string, String substring) {
        Pattern pattern = Pattern.compile(substring);
        Matcher matcher = pattern.matcher(string);

        int count = 0;
        while (matcher.find()) ++count;
        return count;
    }

    /**
     * Wraps the text and greys the sample block for the given list wherever it appears unchanged;
     * list numbers outside 1 to 6 return the text with no spans. For list 5 the short or full
     * sample set is chosen by whether Utility.getCurrentDay is below 12, the same switch
     * onActivityResult uses to pick the header.
     */
    public static SpannableStringBuilder getEditTextStringWithSuggestions(String listText, Context context, int listNumber) {
        SpannableStringBuilder editableTextBuilder = new SpannableStringBuilder(listText);

        // setSpan on a span that is already attached moves it instead of adding a copy, so ranges
        // that must all stay grey get new ForegroundColorSpan objects built from this span's
        // color.
        ForegroundColorSpan grayColor = new ForegroundColorSpan(context.getResources().getColor(R.color.light_gray_color));

        int startingIndex;
        switch (listNumber) {
            case 1:
                startingIndex = listText.indexOf(ListDetailFragment.LIST_911_SUGGESTIONS);
                if (startingIndex > -1) {
                    editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_911_SUGGESTIONS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 2:
                startingIndex = listText.indexOf(ListDetailFragment.LIST_MOOD_SUGGESTIONS);
                if (startingIndex > -1) {
                    editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_MOOD_SUGGESTIONS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 3:
                startingIndex = listText.indexOf(ListDetailFragment.LIST_REDFLAGS_SUGGESTIONS);
                if (startingIndex > -1) {
                    editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_REDFLAGS_SUGGESTIONS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 4:
                startingIndex = listText.indexOf(ListDetailFragment.LIST_ANGER_SUGGESTIONS);
                if (startingIndex > -1) {
                    editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_ANGER_SUGGESTIONS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 6:
                startingIndex = listText.indexOf(ListDetailFragment.LIST_TIME_SUGGESTIONS);
                if (startingIndex > -1) {
                    editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_TIME_SUGGESTIONS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 5:
                if (Utility.getCurrentDay(context) < 12) {

                    startingIndex = listText.indexOf(ListDetailFragment.LIST_DRAMA_ONE_SUGGESTION1);
                    if (startingIndex > -1) {
                        editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_DRAMA_ONE_SUGGESTION1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    startingIndex = listText.indexOf(ListDetailFragment.LIST_DRAMA_ONE_SUGGESTION2);
                    if (startingIndex > -1) {
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), startingIndex, startingIndex + ListDetailFragment.LIST_DRAMA_ONE_SUGGESTION2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Reusing grayColor here moves the first suggestion's span onto this combined
                    // block, which still covers that text.
                    startingIndex = listText.indexOf(ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS);
                    if (startingIndex > -1) {
                        editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_DRAMA_ONE_SUGGESTIONS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Greys the last short header together with its number prefix. Example: in
                    // "12. WHAT HAPPENED" the digit 1 sits four characters before the header, so
                    // the span starts there; in "2. WHAT HAPPENED" only the character three back
                    // is a digit.
                    int indexNumber = listText.lastIndexOf(ListDetailFragment.LIST_DRAMA_ONE_TEMPLATE);
                    boolean setFirst = false;
                    if (indexNumber > 3 && Character.isDigit(listText.charAt(indexNumber - 4))) {
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), indexNumber - 4, indexNumber + ListDetailFragment.LIST_DRAMA_ONE_TEMPLATE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        setFirst = true;
                    }
                    if (!setFirst && indexNumber > 2 && Character.isDigit(listText.charAt(indexNumber - 3))) {
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), indexNumber - 3, indexNumber + ListDetailFragment.LIST_DRAMA_ONE_TEMPLATE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The header itself is greyed whenever it is found, even with no number in
                    // front of it.
                    if (indexNumber > -1)
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), indexNumber, indexNumber + ListDetailFragment.LIST_DRAMA_ONE_TEMPLATE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else {
                    startingIndex = listText.indexOf(ListDetailFragment.LIST_DRAMA_STORY_1);
                    if (startingIndex > -1) {
                        editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_DRAMA_STORY_1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    startingIndex = listText.indexOf(ListDetailFragment.LIST_DRAMA_STORY_2);
                    if (startingIndex > -1) {
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), startingIndex, startingIndex + ListDetailFragment.LIST_DRAMA_STORY_2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    startingIndex = listText.indexOf(ListDetailFragment.LIST_DRAMA_SUGGESTIONS);
                    if (startingIndex > -1) {
                        editableTextBuilder.setSpan(grayColor, startingIndex, startingIndex + ListDetailFragment.LIST_DRAMA_SUGGESTIONS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // The trailing newline in the search matches the block that onActivityResult
                    // appends, but the span covers only the template's own length.
                    int indexNumber = listText.lastIndexOf(ListDetailFragment.LIST_DRAMA_TEMPLATE + "\n");
                    boolean setFirst = false;
                    if (indexNumber > 3 && Character.isDigit(listText.charAt(indexNumber - 4))) {
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), indexNumber - 4, indexNumber + ListDetailFragment.LIST_DRAMA_TEMPLATE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        setFirst = true;
                    }
                    if (!setFirst && indexNumber > 2 && Character.isDigit(listText.charAt(indexNumber - 3))) {
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), indexNumber - 3, indexNumber + ListDetailFragment.LIST_DRAMA_TEMPLATE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (indexNumber > -1)
                        editableTextBuilder.setSpan(new ForegroundColorSpan(grayColor.getForegroundColor()), indexNumber, indexNumber + ListDetailFragment.LIST_DRAMA_TEMPLATE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                break;
        }

        return editableTextBuilder;
    }

    @Override
    public void onPause() {
        // Opened from the Rx tab, the list highlights the Lists tab on resume and gives the Rx tab
        // its highlight back on pause.
        if (mMainActivity.getSelectedTabIndex() == MainActivity.RX_TAB_INDEX) {
            mMainActivity.setSelectedTab(MainActivity.RX_TAB_INDEX);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMainActivity.getSelectedTabIndex() == MainActivity.RX_TAB_INDEX) {
            mMainActivity.setSelectedTab(MainActivity.LIST_TAB_INDEX);
        }
    }
}
