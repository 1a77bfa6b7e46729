package com.obvemex.wallpaper.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvemex.wallpaper.free.model.Palette;

/**
 * Manages a palette, specified by palette id.
 */
public class PaletteManager {

    private SharedPreferences preferences;
    private PaletteDatabaseHelper database;

    /**
     * Each instance opens "palette_db" at version 2. An older file runs the upgrade from version 1
     * on first access.
     */
    public PaletteManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        database = new PaletteDatabaseHelper(context, "palette_db", null,
                2);
    }

    public void setPaletteId(int id) {
        // commit() finishes the write before returning, so listeners are notified only after the
        // new id is stored.
        preferences.edit().putInt("palette_id", id).commit();
        ObveMexApp.notifyPaletteChanged();
    }

    public int getPaletteId() {
        // Defaults to 1, which on a fresh database is the first seeded category-0 palette.
        return preferences.getInt("palette_id", 1);
    }

    public Palette createDefaultPalette() {
        return new Palette("Rubycon", "ObveMex", new int[]{-8646083, -6812612, -4913092, -3013828, -1114052});
    }

    public Palette getCurrentPalette() {
        // Opened first: an upgrade from version 1 stores the chosen palette's new id.
        database.getReadableDatabase();
        return database.getPalette(getPaletteId());
    }

    public int getCurrentCategory() {
        database.getReadableDatabase();
        return database.getCategoryOf(getPaletteId());
    }

    /**
     * Switch to a random favourite palette other than the current one.
     *
     * @return returns true if it was able to pick a palette, false otherwise
     */
    public boolean selectRandomFavourite() {
        int randomId = database.getRandomFavouriteId(getPaletteId());
        boolean result = false;
        // 0 means there is no favourite other than the current one.
        if (randomId != 0) {
            setPaletteId(randomId);
            result = true;
        }
        return result;
    }

}
