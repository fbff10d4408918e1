package com.velberix;

import static com.velberix.Harness.context;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URIs the provider knows, and what it does with the others. */
@RunWith(RobolectricTestRunner.class)
public class VelbeRixProviderTest {

    @Test
    public void eachUriHasItsTypeAndUnknownOnesThrow() {
        ContentResolver resolver = context().getContentResolver();
        assertEquals(VelbeRixContract.MainTableEntry.CONTENT_ITEM_TYPE, resolver.getType(VelbeRixContract.MainTableEntry.buildMainTableDayUri("1")));
        assertEquals(VelbeRixContract.QuotesEntry.CONTENT_ITEM_TYPE, resolver.getType(VelbeRixContract.QuotesEntry.buildQuotesDayUri("1")));
        assertEquals(VelbeRixContract.NotesEntry.CONTENT_TYPE, resolver.getType(VelbeRixContract.NotesEntry.CONTENT_URI));
        assertEquals(VelbeRixContract.NotesEntry.CONTENT_ITEM_TYPE, resolver.getType(VelbeRixContract.NotesEntry.buildNotesNumberUri("1")));

        ContentValues values = new ContentValues();
        values.put("quote", "changed");
        assertThrows("quotes are read only", UnsupportedOperationException.class,
                () -> resolver.update(VelbeRixContract.QuotesEntry.buildQuotesDayUri("1"), values, null, null));
        Uri[] unknown = {VelbeRixContract.MainTableEntry.CONTENT_URI, VelbeRixContract.MainTableEntry.buildMainTableDayUri("one"),
                VelbeRixContract.BASE_CONTENT_URI.buildUpon().appendPath("Other").build()};
        for (Uri uri : unknown) {
            assertThrows(UnsupportedOperationException.class, () -> resolver.getType(uri));
            assertThrows(UnsupportedOperationException.class, () -> resolver.query(uri, null, null, null, null));
            assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, values, null, null));
        }
    }
}
