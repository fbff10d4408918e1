/*
 * Serves the day text, quotes and notes tables from a database reached through RxDbAssetHelper. A
 * static UriMatcher maps each URI to one of four codes; query and getType switch on all four, and
 * update on three. Three codes take the row id from the URI's last segment with
 * ContentUris.parseId, while the bare Notes URI passes the caller's selection through. Query
 * cursors watch their URI, and update notifies that URI when rows change.
 */
package com.velberix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class VelbeRixProvider extends ContentProvider {

    private RxDbAssetHelper mSQLiteAssetHelper;

    /**
     * Match codes returned by sUriMatcher; any other URI gives NO_MATCH and falls to a default
     * case that throws.
     */
    private static final int MAINTABLE_DAY = 100;
    private static final int QUOTES_DAY = 200;
    private static final int NOTES = 300;
    private static final int NOTES_NUMBER = 301;

    /**
     * Built once when the class loads and shared by query, getType and update.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();


    public static UriMatcher buildUriMatcher() {

        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        final String authority = VelbeRixContract.CONTENT_AUTHORITY;

        // "#" matches one segment of digits, so MainTable/3 matches but MainTable and MainTable/x
        // do not.
        matcher.addURI(authority, VelbeRixContract.PATH_MAINTABLE+"/#", MAINTABLE_DAY);
        matcher.addURI(authority, VelbeRixContract.PATH_QUOTES+"/#", QUOTES_DAY);
        matcher.addURI(authority, VelbeRixContract.PATH_NOTES, NOTES);
        matcher.addURI(authority, VelbeRixContract.PATH_NOTES+"/#", NOTES_NUMBER);

        return matcher;

    }


    @Override
    public boolean onCreate() {
        // No database call is made here; query and update ask the helper for a database on each
        // call.
        mSQLiteAssetHelper = new RxDbAssetHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {

            case MAINTABLE_DAY:      retCursor = mSQLiteAssetHelper.getReadableDatabase().query(VelbeRixContract.MainTableEntry.TABLE_NAME,
                    projection,
                    VelbeRixContract.MainTableEntry.COLUMN_DAY_NUMBER + " = " + "'" + ContentUris.parseId(uri) + "'",
                    null,
                    null,
                    null,
                    sortOrder);

                break;

            case QUOTES_DAY:    retCursor = mSQLiteAssetHelper.getReadableDatabase().query(VelbeRixContract.QuotesEntry.TABLE_NAME,
                    projection,
                    VelbeRixContract.QuotesEntry.COLUMN_DAY_NUMBER + " = " + "'" + ContentUris.parseId(uri) + "'",
                    null,
                    null,
                    null,
                    sortOrder);
                break;

            // The only query code that uses the caller's selection and selectionArgs.
            case NOTES:    retCursor = mSQLiteAssetHelper.getReadableDatabase().query(VelbeRixContract.NotesEntry.TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
                break;

            case NOTES_NUMBER:    retCursor = mSQLiteAssetHelper.getReadableDatabase().query(VelbeRixContract.NotesEntry.TABLE_NAME,
                    projection,
                    VelbeRixContract.NotesEntry.COLUMN_NOTES_NUMBER + " = " + "'" + ContentUris.parseId(uri) + "'",
                    null,
                    null,
                    null,
                    sortOrder);
                break;

            default: throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Registers the cursor for changes on the URI it was queried with, so a notifyChange from
        // update on that URI lets it reload.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);


        return retCursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case MAINTABLE_DAY:      return VelbeRixContract.MainTableEntry.CONTENT_ITEM_TYPE;
            case QUOTES_DAY:      return VelbeRixContract.QuotesEntry.CONTENT_ITEM_TYPE;
            // Only the bare Notes URI names a set of rows; the other three codes each name one
            // row.
            case NOTES: return VelbeRixContract.NotesEntry.CONTENT_TYPE;
            case NOTES_NUMBER: return VelbeRixContract.NotesEntry.CONTENT_ITEM_TYPE;
            default: throw new UnsupportedOperationException("Unknown Uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase sqLiteDatabase = mSQLiteAssetHelper.getWritableDatabase();

        final int match = sUriMatcher.match(uri);
        int rowsUpdated;

        // Quotes have no case here, so updating a Quotes URI throws as an unknown one does.
        switch (match) {

            // As in query, the row comes from the id segment, and the caller's selection is not
            // used for this code.
            case MAINTABLE_DAY:      rowsUpdated = sqLiteDatabase.update(VelbeRixContract.MainTableEntry.TABLE_NAME,
                                                    values,
                                                    VelbeRixContract.MainTableEntry.COLUMN_DAY_NUMBER + " = " + "'" + ContentUris.parseId(uri) + "'",
                                                    selectionArgs);

                break;

            case NOTES:    rowsUpdated = sqLiteDatabase.update(VelbeRixContract.NotesEntry.TABLE_NAME,
                                            values,
                                            selection,
                                            selectionArgs);
                break;

            case NOTES_NUMBER:    rowsUpdated = sqLiteDatabase.update(VelbeRixContract.NotesEntry.TABLE_NAME,
                                                    values,
                                                    VelbeRixContract.NotesEntry.COLUMN_NOTES_NUMBER + " = " + "'" + ContentUris.parseId(uri) + "'",
                                                    selectionArgs);
                break;

            default: throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notify if any rows were updated
        if (rowsUpdated != 0) {
            // Skipping the notification when no row changed spares watching cursors a needless
            // reload.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
