/*
 * Palette editor screen that holds the working colors in an int array with a selected index,
 * mirrors them in a row of toggle swatches and puts the selected color on a CircularColorPicker.
 * The palette comes either from a PALETTE extra parsed in onCreate or from a content provider row
 * loaded through a CursorLoader keyed by the ID extra; both paths fill the ColorCodec header data
 * shown by updateHeader. Each editing action pushes a clone of the array onto a bounded undo
 * history, changes the colors, optionally interpolates them, repaints the swatches and animates
 * the picker. Saving writes the ColorCodec back, updating the row or inserting into category 3,
 * then opens the library on that category.
 */
package com.obvemex.wallpaper.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvemex.palette.ColorCodec;
import com.obvemex.wallpaper.free.util.PaletteInterpolator;
import com.google.android.gms.b.c;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

public class PaletteCreatorActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks, HexInputListener, ThemeChangeListener {

    /**
     * Five fallback colors; setColorCount draws from it, by index, to fill new slots in a palette
     * that grows.
     */
    public static final int[] DEFAULT_COLORS = {-13388315, -5609780, -6697984, -17613, -48060};

    // Color-related vars
    CircularColorPicker colorPicker;
    /**
     * Carries the title, author, IDs and favourite flag alongside the colors; its color list is
     * refreshed from colors only on load and on save.
     */
    ColorCodec palette;
    int selectedIndex;
    /**
     * Working colors that every edit reads and changes; the swatches and picker are repainted from
     * it after each change.
     */
    int[] colors;

    private ToggleButton interpolateToggle;

    /**
     * Raw list of int[] snapshots, newest last, consumed by undo.
     */
    private LinkedList history;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Chosen once in onCreate; it decides whether updateHeader writes to the action bar or to the
     * landscape title views.
     */
    boolean isPortrait;

    ActionBar actionBar;

    private RadioGroup swatchGroup;

    private SharedPreferences preferences;
    private PaletteStore paletteStore;

    public PaletteCreatorActivity() {
        // Same five values as DEFAULT_COLORS, but in a separate array, so edits made in place
        // never alter the constant.
        colors = new int[]{-13388315, -5609780, -6697984, -17613, -48060};
    }

    /**
     * Trims before adding, so the list tops out at 21 entries: 21 becomes 20, then the new
     * snapshot makes 21.
     */
    private void pushHistory(int[] colors) {
        if(history.size() > 20) {
            history.removeFirst();
        }

        if(colors != null) {
            // Cloning matters because randomizeColor and randomizeColors change colors in place
            // after this call; without the copy the snapshot would change with them.
            history.add(colors.clone());
        }
    }

    /**
     * Builds the background for the swatch at position id: a flat shape in the slot's color while
     * checked, and the same shape with a 12dp bottom inset while unchecked. Positions at or past
     * colors.length are hidden and get an uncolored shape.
     */
    final void refreshSwatch(int id) {
        ToggleButton swatch = (ToggleButton) swatchGroup.getChildAt(id);
        GradientDrawable backgroundShape = new GradientDrawable();

        if(id < this.colors.length) {
            backgroundShape.setColor(this.colors[id]);
        } else {
            swatch.setVisibility(View.GONE);
        }

        // Keeps each swatch's checked state in step with selectedIndex, since the backgrounds
        // depend on it.
        if(id == selectedIndex) {
            swatch.setChecked(true);
        } else {
            swatch.setChecked(false);
        }

        backgroundShape.setCornerRadius(0);

        int insetAmount = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()
        );
        InsetDrawable checkedShape = new InsetDrawable(backgroundShape, 0, 0, 0, insetAmount);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(
                new int[] {android.R.attr.state_checked}, backgroundShape);
        stateListDrawable.addState(new int[0], checkedShape);

        if(swatch != null) {
            swatch.setBackgroundDrawable(stateListDrawable);
        }
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // Query by palette ID
        Uri uri = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");
        String[] projection = PaletteProjection.COLUMNS;
        // The ID extra defaults to -1 when absent, and that value is still sent as the selection
        // argument.
        String[] selectionArgs = new String[] { String.valueOf(getIntent().getIntExtra("com.obvemex.wallpaper.ID", -1))};

        return new CursorLoader(this, uri, projection, "_id LIKE ?", selectionArgs, null);
    }

    @Override
    public void onLoaderReset(Loader m) {

    }

    /**
     * When the cursor has a row, decodes its color_values string into colors, selects the middle
     * slot, repaints the swatches and copies title, IDs, author and favourite into palette. When
     * it is empty, the palette keeps its colors and gets the device ID as author and a default
     * title numbered one past the count in category 3, e.g. the 4th with three already stored.
     */
    public void onPaletteCursorLoaded(Loader loader, Cursor cursor) {
        String deviceId = DeveloperPayloads.getDeviceId(this);

        if(cursor.moveToFirst()) {
            colors = ColorCodec.decodeColors(cursor.getString(
                    cursor.getColumnIndexOrThrow("color_values")));

            selectedIndex = colors.length / 2;

            for(int i = 0; i < this.swatchGroup.getChildCount(); i ++) {
                refreshSwatch(i);
            }
            colorPicker.setColor(colors[selectedIndex]);

            this.palette.setColors(colors);

            boolean isEditCopy = getIntent().getBooleanExtra("com.obvemex.wallpaper.EDIT_COPY", false);
            // An edit copy gets the copy prefix in front of the stored title, so the saved copy is
            // told apart from the source row.
            this.palette.setTitle(isEditCopy
                    ? getString(R.string.library_edit_copy_title) + " " +
                            cursor.getString(cursor.getColumnIndexOrThrow("title"))
                    : cursor.getString(cursor.getColumnIndexOrThrow("title")));
            this.palette.setPaletteId(cursor.getInt(cursor.getColumnIndexOrThrow("paletteid")));
            this.palette.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            // Only rows in category 3 keep their stored author; rows from other categories take
            // the device ID as author.
            if(cursor.getInt(cursor.getColumnIndexOrThrow("category")) == 3) {
                this.palette.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
            } else {
                this.palette.setAuthor(deviceId);
            }
            this.palette.setFavourite(
                    Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("favourite"))));
        } else {
            palette.setAuthor(deviceId);
            palette.setTitle(getString(R.string.creator_default_theme_name) + " #" + (this.paletteStore.countInCategory(3) + 1));
        }

        updateHeader(palette);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onPaletteCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onThemeChanged(Fragment fragment) {
        this.updateHeader(this.palette);
    }

    public void updateHeader(ColorCodec palette) {
        if(this.isPortrait) {
            this.actionBar.setTitle(palette.getTitle());
            this.actionBar.setSubtitle(getString(R.string.library_by) + ' ' + palette.getAuthor());

        } else {
            TextView title = (TextView) this.findViewById(R.id.horizontal_title);
            title.setText(palette.getTitle());

            TextView author = (TextView) this.findViewById(R.id.horizontal_author);
            author.setText(getString(R.string.library_by) + ' ' + palette.getAuthor());
        }
    }

    /**
     * Visibility is set before refreshSwatch, so a palette that grew makes its extra swatches
     * visible again before they are painted.
     */
    public void applyColors(int[] colors) {
        for(int i = 0; i < this.swatchGroup.getChildCount(); i ++) {
            this.swatchGroup.getChildAt(i).setVisibility(
                    (i < colors.length) ? View.VISIBLE : View.GONE);

            this.refreshSwatch(i);
        }
    }

    /**
     * The code is taken without its '#'. If parseColor rejects it, the exception is thrown before
     * the assignment, so colors is left unchanged.
     */
    public void onHexEntered(String hexCode) {
        try {
            colors[selectedIndex] = Color.parseColor("#" + hexCode);

            if (isInterpolating()) {
                colors = PaletteInterpolator.interpolateAround(colors, selectedIndex);
            }

            applyColors(colors);
            colorPicker.setColorAnim(colors[selectedIndex]);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void addColor(View view) {
        AddColorDialog.newInstance().show(getSupportFragmentManager(), null);
    }

    public void buttonEditDetails(View view) {
        showThemeInfo();
    }

    public void buttonRandomize(View view) {
        randomizeColors();
    }

    public void buttonSave(View view) {
        saveAndOpenLibrary();
    }

    public void buttonUndo(View view) {
        undo();
    }

    /**
     * Arrays.copyOf truncates or pads with zeros; any slot holding 0 then takes DEFAULT_COLORS at
     * the same index. Going from 3 to 5 colors keeps the first three and fills slots 3 and 4 from
     * the defaults, and the selection moves to slot 2.
     */
    public void setColorCount(int colorCount) {
        pushHistory(colors);

        int[] tempColors = Arrays.copyOf(colors, colorCount);
        colors = tempColors.clone();
        selectedIndex = colors.length / 2;

        for(int i = 0; i < tempColors.length; i ++) {
            if(tempColors[i] == 0) {
                colors[i] = PaletteCreatorActivity.DEFAULT_COLORS[i];
            }
        }

        applyColors(colors);
        colorPicker.setColorAnim(colors[selectedIndex]);
    }

    public void interpolatePalette(View view) {
        pushHistory(colors);
        colors = PaletteInterpolator.interpolate(colors);
        applyColors(colors);
        colorPicker.setColorAnim(colors[selectedIndex]);
    }

    /**
     * An edit copy forces rowId to -1, so it is inserted as a new row in category 3 instead of
     * overwriting the source row.
     */
    public void saveAndOpenLibrary() {
        this.palette.setColors(colors);

        Intent intent = getIntent();
        int rowId = intent.getBooleanExtra("com.obvemex.wallpaper.EDIT_COPY", false)
                ? -1
                : intent.getIntExtra("com.obvemex.wallpaper.ID", -1);

        if(rowId > -1) {
            this.paletteStore.updatePalette(rowId, this.palette);
        } else {
            this.paletteStore.insertPalette(this.getContentResolver(), this.palette, 3);
        }

        Intent library = new Intent(this, LibraryActivity.class);
        library.putExtra("com.obvemex.wallpaper.CATEGORY", 3);
        startActivity(library);
    }

    public void randomizeColor(View view) {
        pushHistory(colors);

        Random rand = new Random();
        colors[selectedIndex] = Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));

        // With interpolation on and more than two colors, the whole palette is rebuilt around the
        // new color and every swatch is repainted; otherwise only the selected swatch changes.
        if(isInterpolating() && colors.length > 2) {
            this.colors = PaletteInterpolator.interpolateAround(colors, selectedIndex);
            this.applyColors(this.colors);
        } else {
            refreshSwatch(selectedIndex);
        }

        this.colorPicker.setColorAnim(this.colors[selectedIndex]);
    }

    public void randomizeColors() {
        pushHistory(colors);

        Random rand = new Random();
        for(int i = 0; i < colors.length; i ++) {
            colors[i] = Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
        }

        if (isInterpolating()) {
            colors = PaletteInterpolator.interpolateAround(colors, selectedIndex);
        }

        applyColors(colors);
        colorPicker.setColorAnim(colors[selectedIndex]);
    }

    public void showHexFragment(View view) {
        HexInputDialog.newInstance(colors[selectedIndex]).show(getSupportFragmentManager(), null);
    }

    public boolean isInterpolating() {
        return this.interpolateToggle.isChecked();
    }

    public void showThemeInfo() {
        ThemeInfoDialog.newInstance().show(getSupportFragmentManager(), "Theme Info Dialog");
    }

    public ColorCodec getPalette() {
        return palette;
    }

    /**
     * Checks only the swatch whose ID matches the clicked view and unchecks every other one. The
     * selection moves only when that swatch's position holds a color, so clicking a hidden slot
     * leaves selectedIndex unchanged.
     */
    public void onColorToggle(View view) {
        // Check that the selected view is checked
        for(int i = 0; i < this.swatchGroup.getChildCount(); i ++) {
            ToggleButton swatch = (ToggleButton) this.swatchGroup.getChildAt(i);
            assert swatch != null;

            if(view.getId() == swatch.getId()) {
                swatch.setChecked(true);

                if(i < this.colors.length) {
                    this.selectedIndex = i;
                }
            } else {
                swatch.setChecked(false);
            }
        }

        if (this.selectedIndex < this.colors.length) {}

        colorPicker.setColorAnim(colors[selectedIndex]);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sync state
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here before setContentView, since updateHeader and the layout it targets depend on
        // it.
        isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        
        setContentView(R.layout.activity_palette_creator);

        // Pull up preferences
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        this.paletteStore = new PaletteStore(this.getBaseContext());

        this.palette = new ColorCodec();
        this.history = new LinkedList();

        // Get the ActionBar here to configure the way it behaves.
        this.actionBar = getSupportActionBar();

        // Side-Drawer initialization
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        this.drawerList = (ListView) findViewById(R.id.left_drawer);
        this.drawerList.setAdapter(new DrawerAdapter(this, 3, drawerList));
        this.drawerList.setOnItemClickListener(new DrawerItemClickListener(
                this, this.drawerLayout, this.drawerList, 3));

        this.drawerToggle = new DrawerToggle(this, this, this.drawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        this.drawerLayout.setDrawerListener(drawerToggle);

        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setHomeButtonEnabled(true);

        // Get color swatch views
        interpolateToggle = (ToggleButton) findViewById(R.id.interpolation_mode);
        interpolateToggle.setOnCheckedChangeListener(new InterpolateToggleListener(this));

        this.swatchGroup = (RadioGroup) findViewById(R.id.colorswatches);

        colorPicker = (CircularColorPicker) findViewById(R.id.colorPicker);
        colorPicker.setOnColorChangeListener(new PickerChangeListener(this));

        // parsePalette fills palette and reports whether the extra could be read; a missing extra
        // counts as false and sends the screen to the loader path.
        String params = getIntent().getStringExtra("com.obvemex.wallpaper.PALETTE");
        boolean isEncoded = (params != null)
                ? PaletteInterpolator.parsePalette(params, palette) : false;

        if(isEncoded) {
            String deviceId = DeveloperPayloads.getDeviceId(this);
            this.palette.setAuthor(deviceId);
            this.palette.setTitle(getString(R.string.library_edit_copy_title) + " " + this.palette.getTitle());

            this.colors = this.palette.getColors();
            this.updateHeader(palette);
        } else {
            // The loader fills in the real colors later through onPaletteCursorLoaded; until then
            // the defaults are shown.
            this.palette.setColors(this.colors);
            getSupportLoaderManager().initLoader(0, null, this);
        }

        // Takes the middle slot, e.g. 2 of 5, so colors[selectedIndex] is valid on both paths.
        this.selectedIndex = this.palette.getColors().length / 2;

        for(int i = 0; i < this.swatchGroup.getChildCount(); i ++) {
            refreshSwatch(i);
        }

        colorPicker.setColor(colors[selectedIndex]);

        ((ObveMexApp) getApplication()).getTracker(TrackerId.APP_TRACKER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (this.drawerToggle.onOptionsItemSelected(item)) {
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Run after onCreate has restored the drawer's state, so the indicator matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Keys match onSaveInstanceState. The platform calls this after onStart and before
        // onResume, so onResume repaints the swatches from the restored array.
        this.colors = savedInstanceState.getIntArray("colors");
        this.selectedIndex = savedInstanceState.getInt("pointer", 0);

        this.colorPicker.setColor(this.colors[this.selectedIndex]);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.applyColors(this.colors);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("pointer", this.selectedIndex);
        outState.putIntArray("colors", this.colors);
    }

    @Override
    protected void onStart() {
        super.onStart();

        c.a((Context) this).a(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        c.a((Context) this).b(this);
    }

    /**
     * Pops the newest snapshot and makes it the working array. If the snapshot holds fewer colors
     * than the current selection allows, the selection moves to its middle, e.g. index 4 with
     * three colors becomes 1, before the picker reads it.
     */
    public void undo() {
        if(history.size() > 0) {
            colors = (int[]) history.getLast();
            history.removeLast();

            applyColors(colors);

            if(this.selectedIndex >= colors.length) {
                this.selectedIndex = this.colors.length / 2;
            }

            // Update all elements with new color
            colorPicker.setColorAnim(colors[selectedIndex]);
        }
    }
}
