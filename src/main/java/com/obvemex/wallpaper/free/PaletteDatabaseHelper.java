/*
 * Keeps palettes in one SQLite table, palettes_v2, with each palette's colors stored as a single
 * colon-separated hex string and its category and favourite flag stored as text. Creating the
 * table seeds two built-in categories from string-array resources. A version 1 to 2 upgrade copies
 * rows from the older palettes table and remaps the selected palette id through PaletteManager. A
 * downgrade or reset drops the table and seeds it again. Reads return Palette objects or row ids,
 * and getPalette returns PaletteManager's default palette when the id has no row.
 */
package com.obvemex.wallpaper.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.obvemex.wallpaper.free.model.Palette;

import java.util.ArrayList;

public final class PaletteDatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    public PaletteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The _ID column is the id that PaletteManager stores as palette_id. With AUTOINCREMENT,
        // SQLite numbers rows from 1, so 0 never names a row. In the shown code, paletteid is
        // filled only for rows copied by the version 1 migration.
        db.execSQL("CREATE TABLE "+ "palettes_v2" +" ("
                        +BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        +"paletteid"+" LONG, "
                        +"title"+" TEXT, "
                        +"author"+" TEXT, "
                        +"color_values"+" TEXT, "
                        +"category"+" TEXT, "
                        +"description"+" TEXT, "
                        +"url" +" TEXT, "
                        +"votes"+" INTEGER, "
                        +"favourite"+" TEXT, "
                        +"date"+" LONG )"
        );

        insertDefaults(db, 0);
        insertDefaults(db, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to version 2 is handled; any other pair of versions leaves
        // the table as it is.
        migrateFromV1(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every row is lost, including edited and favourite palettes. onCreate then rebuilds the
        // schema and the two default categories.
        db.execSQL("DROP TABLE IF EXISTS palettes_v2");
        onCreate(db);
    }

    /**
     * Update row in palette database with new color set.
     * <br>
     * Updates the given set of colors, and sets its category to 3.
     * <br>
     * Assumes that the old palette already exists in the database.
     *
     * @param paletteId old palette id.
     * @param palette   new colors.
     */
    public void updatePaletteRow(SQLiteDatabase db, int paletteId, Palette palette) {
        // Only title, author, colors, category and favourite are written, so paletteid,
        // description, url, votes and date keep their stored values. Category is text, so 3 is
        // stored as "3" and read back through Integer.parseInt. The db handle belongs to the
        // caller and is not closed here.
        ContentValues values = new ContentValues();
        values.put("title", palette.getTitle());
        values.put("author", palette.getAuthor());
        values.put("color_values", palette.getColorString());
        values.put("category", String.valueOf(3));
        values.put("favourite", Boolean.toString(palette.isFavourite()));
        db.update("palettes_v2", values, BaseColumns._ID + " LIKE ?", new String[]{String.valueOf(paletteId)});
    }

    /**
     * Seed database with default palettes.
     */
    public void seedCategory(int category) {
        // Opens and closes its own handle, unlike updatePaletteRow, which works on the handle the
        // caller passes in.
        SQLiteDatabase db = getWritableDatabase();
        insertDefaults(db, category);
        db.close();
    }

    /**
     * Insert default palettes into the database, for a given category.
     * <br>
     * Each row is inserted only if no palette with the same title and author
     * already exists in the given category.
     */
    private void insertDefaults(SQLiteDatabase db, int category) {

        // Any category other than 0 or 1 leaves both arrays empty, so nothing is inserted.
        String[] colorThemeNames = new String[]{};
        String[] colorThemeValues = new String[]{};
        switch (category) {
            case 0:
                colorThemeNames = context.getResources().getStringArray(R.array.colorThemeNames);
                colorThemeValues = context.getResources().getStringArray(R.array.colorThemeValues);
                break;
            case 1:
                colorThemeNames = context.getResources().getStringArray(R.array.specialThemeNames);
                colorThemeValues = context.getResources().getStringArray(R.array.specialThemeValues);
                break;
        }

        ArrayList<Palette> palettes = new ArrayList<>();

        for (int i = 0; i < colorThemeNames.length; i++) {
            // Each entry of the values array names another array resource, which is looked up by
            // name in this package. The values array needs at least as many entries as the names
            // array, or indexing it throws.
            TypedArray typedArray = context.getResources().obtainTypedArray(context.getResources().
                    getIdentifier(colorThemeValues[i], "array", context.getPackageName()));
            int[] intColors = new int[typedArray.length()];
            for (int j = 0; j < intColors.length; j++) {
                intColors[j] = typedArray.getColor(j, 0xff0000);
            }
            typedArray.recycle();
            // Every default palette gets the same fixed author, and that author is part of the
            // duplicate check below.
            Palette defaultPalette = new Palette(colorThemeNames[i], "ObveMex", intColors);
            palettes.add(defaultPalette);
        }
        for (Palette p : palettes) {
            // One INSERT ... SELECT ... WHERE NOT EXISTS statement both checks for an existing row
            // with the same title, author and category and inserts, so seeding a category a second
            // time adds nothing. Single quotes in title and author are doubled, so a title such as
            // Summer's End stays one SQL string literal. The color string, category and boolean
            // hold only hex digits, colons, digits and true or false.
            db.execSQL("INSERT INTO " + "palettes_v2" + "("
                    + "title" + ", "
                    + "author" + ", "
                    + "color_values" + ", "
                    + "category" + ", "
                    + "description" + ", "
                    + "url" + ", "
                    + "votes" + ", "
                    + "favourite" + ", "
                    + "date" + ")"
                    + " SELECT '" + p.getTitle().replaceAll("'", "''") + "', '"
                    + p.getAuthor().replaceAll("'", "''") + "', '"
                    + p.getColorString() + "', '"
                    + String.valueOf(category) + "', '', '', 0, '"
                    + Boolean.toString(p.isFavourite()) + "', "
                    + System.currentTimeMillis()
                    + " WHERE NOT EXISTS (SELECT * FROM " + "palettes_v2" + " WHERE "
                    + "title" + " = '" + p.getTitle().replaceAll("'", "''") + "' AND "
                    + "author" + " = '" + p.getAuthor().replaceAll("'", "''") + "' AND "
                    + "category" + " = '" + String.valueOf(category) + "')");
        }
    }

    /**
     * Reset the created preset palettes, clearing all other palettes.
     */
    public void resetDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // onCreate then recreates the table and seeds categories 0 and 1 again, so only the
        // palettes from those resources remain.
        db.delete("palettes_v2", null, null);
        db.execSQL("DROP TABLE IF EXISTS palettes_v2");
        onCreate(db);
        db.close();
    }

    public Palette getPalette(int paletteId) {
        SQLiteDatabase db = getReadableDatabase();
        // votes and category are not read, so the returned palette keeps the no-argument
        // constructor's 0 and -1 for them.
        Cursor cursor = db.query("palettes_v2", PaletteContract.PaletteColumns.COLUMNS, BaseColumns._ID + " LIKE ?",
                new String[]{String.valueOf(paletteId)}, null, null, null);
        Palette palette = new Palette();

        if (cursor.moveToFirst()) {
            palette.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            palette.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
            palette.setColorsFromString(cursor.getString(cursor.getColumnIndexOrThrow("color_values")));
            palette.setFavourite(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("favourite"))));
            palette.setPaletteId(cursor.getInt(cursor.getColumnIndexOrThrow("paletteid")));
            palette.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            palette.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
            cursor.close();
        } else {
            cursor.close();
            // A missing id, for example a deleted palette that preferences still name, yields the
            // built-in default palette instead of null. That palette is not written to the table.
            palette = new PaletteManager(context).createDefaultPalette();
        }
        return palette;
    }

    public int getCategoryOf(long paletteId) {
        SQLiteDatabase db = getReadableDatabase();
        String tableName = "palettes_v2";
        // Stays -1 when no row matches, so a caller can tell a missing palette from any stored
        // category.
        int category = -1;
        Cursor cursor = db.query(tableName, new String[]{BaseColumns._ID, "category"},
                BaseColumns._ID + " LIKE ?", new String[]{String.valueOf(paletteId)}, null, null, null);
        if (cursor.moveToFirst()) {
            category = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("category")));
        }
        cursor.close();
        db.close();
        return category;
    }

    public int getRandomFavouriteId(long currentPaletteId) {
        SQLiteDatabase db = getReadableDatabase();
        String tableName = "palettes_v2";
        // Stays 0 when there is no other favourite. selectRandomFavourite reads 0 as "no choice",
        // which works because no row has id 0.
        int id = 0;
        // Grouping by _ID makes one group per row, so the HAVING clause drops just the current
        // palette. RANDOM() shuffles the remaining favourites and the limit keeps one. Favourites
        // are matched against the text "true", the form Boolean.toString writes.
        Cursor cursor = db.query(tableName, new String[]{BaseColumns._ID}, "favourite" + " LIKE ?",
                new String[]{String.valueOf(true)}, BaseColumns._ID, BaseColumns._ID + "!="+currentPaletteId,
                "RANDOM()", "1");
        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        }
        cursor.close();
        db.close();
        return id;
    }

    public boolean migrateFromV1(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            try {
                // Without this drop, CREATE TABLE would fail if palettes_v2 already existed.
                db.execSQL("DROP TABLE IF EXISTS palettes_v2");
                db.execSQL("CREATE TABLE palettes_v2 ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "paletteid" + " LONG, "
                        + "title" + " TEXT, "
                        + "author" + " TEXT, "
                        + "color_values" + " TEXT, "
                        + "category" + " TEXT, "
                        + "description" + " TEXT, "
                        + "url" + " TEXT, "
                        + "votes" + " INTEGER, "
                        + "favourite" + " TEXT, "
                        + "date" + " LONG )"
                );

                // entryid is copied into paletteid so the old selection can be found below.
                // description and url become empty, and votes and date become 0.
                db.execSQL("INSERT INTO palettes_v2 " +
                        "(paletteid, title, author, color_values, category, description, url, votes, favourite, date) "
                        + " SELECT entryid, title, author, color_values, category, '', '', 0, favourite, 0 "
                        + "FROM palettes");

                // Map the palette selected in version 1 to its new row id
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The old selection was stored as a long under a different key. A value of -1
                // means nothing was selected, and the remap is skipped.
                long previousPaletteId = preferences.getLong("preferences_themeid", -1);
                if (previousPaletteId >= 0) {
                    Cursor cursor = db.query("palettes_v2", new String[]{BaseColumns._ID},
                            "paletteid" + " LIKE ?", new String[]{String.valueOf(previousPaletteId)}, null, null, null);
                    if (cursor.moveToFirst()) {
                        int newId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                        // Stores the new _ID under palette_id and fires the palette-changed
                        // notification while the upgrade is still running.
                        new PaletteManager(context).setPaletteId(newId);
                    }
                    cursor.close();
                }

            } catch (RuntimeException exception) {
                // SQLException is a RuntimeException, so an error such as a missing palettes table
                // ends up here and the method returns false instead of throwing.
                exception.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
