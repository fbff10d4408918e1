package com.velberix;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * SQLiteAssetHelper Class to use pre-populated asset file.
 */
public class RxDbAssetHelper extends SQLiteAssetHelper {

    /**
     * The database file is named velberix.db, and SQLiteAssetHelper copies the pre-populated
     * asset with the same name.
     */
    private static final String DATABASE_NAME = "velberix.db";
    /**
     * Raising this number makes the helper replace the installed copy, which drops any notes the
     * user has saved.
     */
    private static final int DATABASE_VERSION = 4;

    public RxDbAssetHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Replace the database with the asset copy on version upgrade
        setForcedUpgrade();
    }
}
