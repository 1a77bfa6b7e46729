/*
 * Keeps palettes_v2 rows in step with the library lists. insertPalette writes through the content
 * provider URI, while countPalettesInCategory and replacePalette use their own "palette_db" helper
 * directly. Because those direct writes skip the provider, replacePalette sends the URI change
 * itself and then pushes the current palette colors to the running wallpaper engines.
 */
package com.obvemex.wallpaper.free;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obvemex.wallpaper.free.model.Palette;

/**
 * Palette rows written and counted for the palette creator.
 */
public class PaletteDao {
    private static final Uri PALETTE_URI = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");

    private final Context context;
    private final PaletteDatabaseHelper database;

    public PaletteDao(Context context) {
        this.context = context;
        // Uses the same name and version as PaletteProvider, so both open the same database file.
        this.database = new PaletteDatabaseHelper(context, "palette_db", null, 2);
    }

    public int countPalettesInCategory(int category) {
        // The category is matched as a string argument, the same text form that insertPalette
        // stores.
        return (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "palettes_v2",
                "category = ?", new String[]{String.valueOf(category)});
    }

    /**
     * Overwrites row paletteId (which becomes category 3) and tells the lists and the running
     * wallpaper to reload.
     */
    public void replacePalette(int paletteId, Palette palette) {
        SQLiteDatabase db = database.getWritableDatabase();
        database.updatePaletteRow(db, paletteId, palette);
        // The helper write does not pass through the provider, so without this notify, loaders
        // watching the URI would keep showing the old row.
        context.getContentResolver().notifyChange(PALETTE_URI, null, false);
        ObveMexApp.notifyPaletteChanged();
    }

    public void insertPalette(ContentResolver resolver, Palette palette, int category) {
        ContentValues values = new ContentValues();
        values.put("title", palette.getTitle());
        values.put("author", palette.getAuthor());
        values.put("color_values", palette.getColorString());
        // Stored as text, for example "3"; the favourite flag is also stored as text, "true" or
        // "false".
        values.put("category", String.valueOf(category));
        values.put("description", palette.getDescription());
        values.put("url", palette.getUrl());
        values.put("favourite", Boolean.toString(palette.isFavourite()));
        values.put("date", System.currentTimeMillis());
        // The provider notifies the URI after the insert, so this method sends no notification of
        // its own.
        resolver.insert(PALETTE_URI, values);
    }
}
