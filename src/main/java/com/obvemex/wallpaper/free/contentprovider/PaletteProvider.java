/*
 * Serves the palettes_v2 table of "palette_db" through a ContentProvider. Every URI maps to that
 * one table, and projection, selection and sort order go straight to SQLite. A query watches the
 * URI it was asked with, and insert, update and delete notify that URI after writing.
 */
package com.obvemex.wallpaper.free.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvemex.wallpaper.free.PaletteDatabaseHelper;

/**
 * Serves the palettes_v2 table of "palette_db". Every change notifies the URI so the library's
 * CursorLoaders reload.
 */
public class PaletteProvider extends ContentProvider {

    private PaletteDatabaseHelper database;

    @Override
    public boolean onCreate() {
        // Same name and version as PaletteDao, so both open the same file.
        database = new PaletteDatabaseHelper(getContext(), "palette_db", null, 2);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query("palettes_v2", projection, selection, selectionArgs,
                null, null, sortOrder);
        // A later notifyChange on this URI tells loaders holding the cursor to query again.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that id is appended
        // to the URI just the same.
        long id = database.getWritableDatabase().insert("palettes_v2", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // With a null selection, SQLiteDatabase.delete removes every row of the table.
        int count = database.getWritableDatabase().delete("palettes_v2", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The count of changed rows is returned after the notification is sent, even when it is
        // zero.
        int count = database.getWritableDatabase().update("palettes_v2", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
