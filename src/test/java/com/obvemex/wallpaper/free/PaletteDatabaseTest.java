/*
 * Tests the palette store under Robolectric by three routes: the content provider at URI,
 * PaletteDatabaseHelper opened directly on the "palette_db" file at schema version 2, and
 * PaletteDao and PaletteManager on top of them. Each test starts from the seeded database and
 * checks one behaviour: seeding categories 0 and 1 from resource arrays, upgrading a version-1
 * table while keeping the chosen palette, dropping user rows on downgrade, favourite and category
 * lookup, and change notifications. The titles helper is the shared read path, and it returns
 * titles in _id order so they can be compared against resource order.
 */
package com.obvemex.wallpaper.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.obvemex.wallpaper.free.model.Palette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaletteDatabaseTest {
    /**
     * The provider path ends in palettes_v2, the same table name that the raw SQL in this class
     * reads.
     */
    private static final Uri URI = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Version 2 is the schema the helper expects, so a file stamped with a higher version, as in
     * the downgrade test, is downgraded when it is opened.
     */
    private PaletteDatabaseHelper helper() {
        return new PaletteDatabaseHelper(context, "palette_db", null, 2);
    }

    /**
     * Selection args are bound to the "?" placeholders, and tests match category and favourite
     * with LIKE against string values such as "3" or "true". Sorting by _id makes the list follow
     * insertion order, which for seeded rows is the resource order.
     */
    private List<String> titles(String selection, String... args) {
        List<String> titles = new ArrayList<>();
        Cursor c = resolver.query(URI, PaletteContract.PaletteColumns.COLUMNS, selection, args, "_id");
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndexOrThrow("title")));
        }
        // The cursor is closed before returning because only the copied titles leave the method.
        c.close();
        return titles;
    }

    @Test
    public void seedsCategoriesZeroAndOneFromResources() {
        String[] names = context.getResources().getStringArray(R.array.colorThemeNames);
        // Whole-list equality checks that category 0 holds exactly colorThemeNames in order, with
        // no extra or missing rows, and that category 1 holds exactly specialThemeNames.
        assertEquals(Arrays.asList(names), titles("category LIKE ?", "0"));
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.specialThemeNames)),
                titles("category LIKE ?", "1"));
        // colorThemeValues holds resource names, and getIdentifier turns the first one into the id
        // of an array whose entries are palette 1's colours.
        TypedArray colors = context.getResources().obtainTypedArray(context.getResources().getIdentifier(
                context.getResources().getStringArray(R.array.colorThemeValues)[0], "array", context.getPackageName()));
        // _id 1 is the first seeded row, so its title must be names[0].
        Palette first = helper().getPalette(1);
        assertEquals(names[0], first.getTitle());
        assertEquals(colors.length(), first.getColorCount());
        assertEquals(colors.getColor(1, 0), first.getColors()[1]);
        // Seeding category 0 again must not add rows: the count stays at names.length.
        helper().seedCategory(0);
        assertEquals(names.length, new PaletteDao(context).countPalettesInCategory(0));
    }

    @Test
    public void migratesVersion1AndKeepsTheSelection() {
        // Builds a version-1 file by hand, with a table "palettes" that has entryid and TEXT
        // category and favourite columns, and two rows with ids 5 and 7. setVersion(1) makes the
        // helper upgrade it when PaletteManager first opens the database.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("palette_db"), null);
        v1.execSQL("CREATE TABLE palettes (entryid INTEGER, title TEXT, author TEXT, color_values TEXT, "
                + "category TEXT, favourite TEXT)");
        v1.execSQL("INSERT INTO palettes VALUES (5, 'Old', 'Me', '112233:445566', '3', 'true'), "
                + "(7, 'Kept', 'You', 'AABBCC', '2', 'false')");
        v1.setVersion(1);
        v1.close();
        // The old selection is stored as long entry id 7 under preferences_themeid. After
        // migration it must resolve to "Kept", whose palette id stays 7, whose new _id is 2 (the
        // second row inserted) and whose category 2 is kept.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("preferences_themeid", 7).commit();

        PaletteManager manager = new PaletteManager(context);
        Palette kept = manager.getCurrentPalette();
        assertEquals("Kept", kept.getTitle());
        assertEquals(7, kept.getPaletteId());
        assertEquals(2, manager.getPaletteId());
        assertEquals(2, manager.getCurrentCategory());
        // With no selection, exactly the two migrated rows remain, so the upgrade leaves the
        // seeded defaults out.
        assertEquals(Arrays.asList("Old", "Kept"), titles(null));
    }

    @Test
    public void downgradeKeepsOnlyTheDefaults() {
        // Counts the seeded rows before a user palette is added in category 3.
        int seeded = titles(null).size();
        new PaletteDao(context).insertPalette(resolver, new Palette("Mine", "Me", new int[]{Color.RED}), 3);
        // Flag 0 is OPEN_READWRITE. Stamping version 3 over the helper's version 2 makes the next
        // open through helper() a downgrade.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("palette_db").getPath(), null, 0);
        db.setVersion(3);
        db.close();
        SQLiteDatabase reopened = helper().getReadableDatabase();
        Cursor c = reopened.rawQuery("SELECT COUNT(*) FROM palettes_v2", null);
        c.moveToFirst();
        // After the downgrade the table again holds only the seeded count, so the category-3 row
        // is gone.
        assertEquals(seeded, c.getInt(0));
        c.close();
    }

    @Test
    public void randomFavouriteAndCategoryLookup() {
        PaletteManager manager = new PaletteManager(context);
        // The default selection lies in category 0.
        assertEquals(0, manager.getCurrentCategory());
        // No seeded row is a favourite, so a random favourite cannot be picked.
        assertFalse(manager.selectRandomFavourite());
        ContentValues fav = new ContentValues();
        fav.put("favourite", "true");
        // Colour themes take ids 1 to n, so n + 1 is the first special theme, which is in category
        // 1.
        int special = context.getResources().getStringArray(R.array.colorThemeNames).length + 1;
        resolver.update(URI, fav, "_id LIKE ?", new String[]{String.valueOf(special)});
        // The only favourite is chosen and the current category follows it. The next call fails
        // because that favourite is already in use, so the pick must differ from the current
        // palette.
        assertTrue(manager.selectRandomFavourite());
        assertEquals(special, manager.getPaletteId());
        assertEquals(1, manager.getCurrentCategory());
        assertFalse(manager.selectRandomFavourite());

        // An id with no row gives category -1, and getCurrentPalette falls back to the colours of
        // createDefaultPalette.
        manager.setPaletteId(999);
        assertEquals(-1, manager.getCurrentCategory());
        assertArrayEquals(manager.createDefaultPalette().getColors(), manager.getCurrentPalette().getColors());
    }

    @Test
    public void providerAndDaoChangesNotifyTheLists() {
        // A one-element array lets the anonymous observer increment a counter, because it can only
        // capture effectively final locals.
        final int[] changes = {0};
        // With a null Handler the observer's onChange runs on the notifying thread, so the counter
        // is up to date as soon as each call returns.
        resolver.registerContentObserver(URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        PaletteDao dao = new PaletteDao(context);
        assertEquals(0, dao.countPalettesInCategory(3));
        dao.insertPalette(resolver, new Palette("Mine", "Me", new int[]{Color.RED, Color.BLUE}), 3);
        // Inserting through the DAO raises exactly one change on URI.
        assertEquals(1, changes[0]);
        assertEquals(Arrays.asList("Mine"), titles("category LIKE ?", "3"));
        Cursor c = resolver.query(URI, PaletteContract.PaletteColumns.COLUMNS, "category LIKE ?", new String[]{"3"}, null);
        c.moveToFirst();
        String id = c.getString(c.getColumnIndexOrThrow("_id"));
        assertEquals("false", c.getString(c.getColumnIndexOrThrow("favourite")));
        // Query cursors carry URI as their notification URI, so list cursors are told about these
        // changes.
        assertEquals(URI, c.getNotificationUri());
        c.close();

        ContentValues values = new ContentValues();
        values.put("favourite", "true");
        // Update and delete each affect one row and each notify once, which brings the counter
        // from 1 to 3.
        assertEquals(1, resolver.update(URI, values, "_id LIKE ?", new String[]{id}));
        assertEquals(Arrays.asList("Mine"), titles("favourite LIKE ?", "true"));
        assertEquals(1, resolver.delete(URI, "_id LIKE ?", new String[]{id}));
        assertEquals(3, changes[0]);
        assertEquals(0, dao.countPalettesInCategory(3));

        // Category 3 is empty after the delete. replacePalette(1, ...) raises one change and
        // leaves a single row titled "Edited" in category 3.
        dao.replacePalette(1, new Palette("Edited", "Me", new int[]{Color.GREEN}));
        assertEquals(4, changes[0]);
        assertEquals(Arrays.asList("Edited"), titles("category LIKE ?", "3"));
        assertEquals(1, dao.countPalettesInCategory(3));
    }
}
