/*
 * Builds the content URIs and MIME types for three tables, MainTable, Quotes and Notes, under the
 * authority com.velberix.app. Each entry class pairs a table name and its column names with a
 * content URI and a builder that appends an id segment.
 */
package com.velberix;

import android.net.Uri;

/**
 * URI and column names shared between the provider and its callers; paths must match the matcher
 * patterns in VelbeRixProvider.
 */
public class VelbeRixContract {

    public static final String CONTENT_AUTHORITY = "com.velberix.app";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_MAINTABLE = "MainTable";
    public static final String PATH_QUOTES = "Quotes";
    public static final String PATH_NOTES = "Notes";


    public static final class MainTableEntry {

        public static final String TABLE_NAME = "MainTable";

        public static final String COLUMN_DAY_NUMBER = "day";
        public static final String COLUMN_WHATS_HAPPENING_TEXT = "whatshappening";
        public static final String COLUMN_WHAT_TO_DO_TEXT = "whattodo";
        public static final String COLUMN_WHAT_TO_WRITE_TEXT = "whattowrite";
        public static final String COLUMN_WHAT_TO_WRITE_USER_NOTES = "whattowriteupdate";
        public static final String COLUMN_WHATELSE_TEXT = "whatelse";
        public static final String COLUMN_DAY_NAME = "dayname";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MAINTABLE).build();
        /**
         * Item type only: the one MainTable pattern in the provider ends in a day number, so it
         * names a single row.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_MAINTABLE;


        public static Uri buildMainTableDayUri(String dayId) {
            return CONTENT_URI.buildUpon().appendPath(dayId).build();
        }

    }

    public static final class QuotesEntry {

        public static final String TABLE_NAME = "Quotes";

        public static final String COLUMN_DAY_NUMBER = "day";
        public static final String COLUMN_QUOTE_TEXT = "quote";
        public static final String COLUMN_AUTHOR_NAME = "author";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_QUOTES).build();
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_QUOTES;



        public static Uri buildQuotesDayUri(String dayId) {
            return CONTENT_URI.buildUpon().appendEncodedPath(dayId).build();
        }
    }


    public static final class NotesEntry {

        public static final String TABLE_NAME = "Notes";

        public static final String COLUMN_NOTES_NUMBER = "number";
        public static final String COLUMN_NOTE_TEXT = "note";
        public static final String COLUMN_USER_ID = "userId";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTES).build();
        /**
         * The dir type goes with the bare Notes URI, which the provider serves as the whole table
         * filtered by the caller's selection.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_NOTES;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_NOTES;


        public static Uri buildNotesNumberUri(String number) {
            return CONTENT_URI.buildUpon().appendEncodedPath(number).build();
        }

    }

}
