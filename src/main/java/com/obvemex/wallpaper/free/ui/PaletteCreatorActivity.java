/*
 * Runs a palette editor in which the user picks a swatch and changes its color with a circular
 * picker, random values, a hex keypad, resizing or interpolation. All of these paths share the
 * `colors` array and `selectedIndex`. Each edit first pushes a copy of the old colors onto a
 * bounded undo stack, then rewrites `colors`, redraws the swatches and moves the picker to the
 * selected color. The starting palette comes from a share link in the intent, or else from a
 * cursor loader keyed by the intent's ID extra. Saving copies the colors into the `Palette` model
 * and hands it to `PaletteDao`, which either replaces an existing row or inserts a new one. Three
 * nested dialog fragments call back into the activity to resize the palette, enter a hex color, or
 * change the title and author.
 */
package com.obvemex.wallpaper.free.ui;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvemex.wallpaper.free.LibraryActivity;
import com.obvemex.wallpaper.free.PaletteContract;
import com.obvemex.wallpaper.free.PaletteDao;
import com.obvemex.wallpaper.free.QrUtils;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.util.ShareUtils;
import com.obvemex.wallpaper.free.widget.CircularColorPicker;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

public class PaletteCreatorActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, QrUtils.DialogCallback, QrUtils.CodeReadCallback {

    /**
     * Indexed by slot position, so it supplies a color for each slot of a palette of up to five
     * colors; `resizePalette` and the size dialog both read it by index.
     */
    public static final int[] defaultColors = {-13388315, -5609780, -6697984, -17613, -48060};

    /**
     * The currently-defined colors for the palette
     */
    private int colors[] = {-13388315, -5609780, -6697984, -17613, -48060};
    /**
     * Child i is the toggle button for `colors[i]`; children at or beyond `colors.length` are
     * hidden.
     */
    private RadioGroup swatchGroup;
    /**
     * Index into `colors` that the picker edits. On load, resize and undo overflow it resets to
     * the middle slot, e.g. 5 colors give 2 and 3 colors give 1.
     */
    private int selectedIndex;
    private CircularColorPicker colorPicker;
    /**
     * Holds the title, author and metadata; `colors` is copied into it only on load and in
     * `savePalette`, so edits live in the array until then.
     */
    private Palette palette;
    boolean portrait;
    /**
     * Snapshots of earlier color arrays with the newest at the end; `pushUndoState` stores clones
     * so later in-place edits cannot alter a saved state.
     */
    private LinkedList<int[]> undoHistory;
    private PaletteDao repository;
    /**
     * Becomes true only after the delayed task in `playEntranceAnimations` finishes; until then
     * each window focus gain replays the entrance.
     */
    private boolean animationDone;
    private Toolbar toolbar;
    private ToggleButton interpolateToggle;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Delegates so the cursor handling can live in a named method next to `onCreateLoader`.
        onPaletteCursorLoaded(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // A window feature must be requested before `setContentView`, or the platform throws.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_palette_creator);

        repository = new PaletteDao(getBaseContext());
        palette = new Palette();
        undoHistory = new LinkedList<>();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        interpolateToggle = (ToggleButton) findViewById(R.id.cornerButton4);
        // Only announces the new state; interpolation is read again at every edit through
        // `isInterpolateEnabled`, so no palette state changes here.
        interpolateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String toast;
                toast = getString(R.string.creator_interpolate) + ": ";
                toast += getString(isChecked ? R.string.on : R.string.off);
                Toast.makeText(buttonView.getContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });

        swatchGroup = (RadioGroup) findViewById(R.id.colorswatches);

        // Set up Circular Color Picker
        colorPicker = (CircularColorPicker) findViewById(R.id.colorPicker);
        colorPicker.setOnColorChangeListener(new CircularColorPicker.OnColorChangeListener() {

            // Copy taken when a drag begins, so a whole drag yields at most one undo entry instead
            // of one per move.
            private int previousColors[];

            @Override
            public void onPickStart() {
                previousColors = colors.clone();
            }

            @Override
            public void onColorChanged() {
                // Written in place on every move while the drag lasts.
                colors[selectedIndex] = colorPicker.getColor();

                // Interpolation needs more than two colors. `recolorPalette` returns a new array
                // that replaces `colors`, and other slots may change, so every swatch is redrawn
                // instead of just the selected one.
                if (isInterpolateEnabled() && colors.length > 2) {
                    colors = ShareUtils.recolorPalette(colors, selectedIndex);
                    refreshSwatches(colors);
                } else {
                    updateSwatch(selectedIndex);
                }
            }

            @Override
            public void onPickEnd() {
                // Pushes the pre-drag copy only when the drag actually changed a value, so taps
                // that leave the color as it was add no undo step.
                if (!Arrays.equals(previousColors, colors)) {
                    pushUndoState(previousColors);
                }
            }

        });

        // A share link string is parsed into `palette`; the boolean from `parseShareLink` chooses
        // between the library path and the loader path.
        String libraryParam = getIntent().getStringExtra("com.obvemex.wallpaper.PALETTE");
        boolean isLibraryPalette = false;
        if (libraryParam != null) {
            isLibraryPalette = ShareUtils.parseShareLink(libraryParam, this.palette);
        }

        // Library path: the author becomes the local creator's name, the title gets the copy
        // prefix, and colors come from the parsed palette. No loader is started.
        if (isLibraryPalette) {
            String author = QrUtils.getCreatorAuthor(this);

            palette.setAuthor(author);
            palette.setTitle(getString(R.string.library_edit_copy_title) + " " + palette.getTitle());

            this.colors = palette.getColors();

            showPaletteTitle(palette);
        } else {
            palette.setColors(colors);
            getLoaderManager().initLoader(0, null, this);
        }

        // Selects the middle slot, e.g. 5 colors give index 2.
        this.selectedIndex = palette.getColors().length / 2;

        for (int i = 0; i < swatchGroup.getChildCount(); ++i) {
            updateSwatch(i);
        }

        colorPicker.applyColor(colors[selectedIndex], false);
    }

    /**
     * Runs after `onRestoreInstanceState`, so restored colors get drawn here, including swatch
     * visibility for the restored length.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSwatches(colors);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus can come back many times (e.g. after dialogs); the flag stops the entrance from
        // replaying once it has finished.
        if (!animationDone) {
            playEntranceAnimations();
        }
    }

    /**
     * Moves each view from whatever translation it currently has back to zero, so the views are
     * expected to start offset. Swatches, toolbar buttons, the bottom panel, the picker's alpha
     * and the background are animated in staggered groups.
     */
    public void playEntranceAnimations() {

        ImageButton button1 = (ImageButton) findViewById(R.id.cornerButton1);
        ImageButton button2 = (ImageButton) findViewById(R.id.cornerButton2);
        ImageButton button3 = (ImageButton) findViewById(R.id.cornerButton3);
        ToggleButton button4 = (ToggleButton) findViewById(R.id.cornerButton4);
        ToggleButton swatch1 = (ToggleButton) findViewById(R.id.swatch0);
        ToggleButton swatch2 = (ToggleButton) findViewById(R.id.swatch1);
        ToggleButton swatch3 = (ToggleButton) findViewById(R.id.swatch2);
        ToggleButton swatch4 = (ToggleButton) findViewById(R.id.swatch3);
        ToggleButton swatch5 = (ToggleButton) findViewById(R.id.swatch4);

        ObjectAnimator toolAnim = ObjectAnimator.ofFloat(toolbar, "translationY",
                toolbar.getTranslationY(),
                0);

        ObjectAnimator swatch1Anim = ObjectAnimator.ofFloat(swatch1, "translationY",
                swatch1.getTranslationY(),
                0);


        ObjectAnimator swatch2Anim = ObjectAnimator.ofFloat(swatch2, "translationY",
                swatch2.getTranslationY(),
                0);

        ObjectAnimator swatch3Anim = ObjectAnimator.ofFloat(swatch3, "translationY",
                swatch3.getTranslationY(),
                0);

        ObjectAnimator swatch4Anim = ObjectAnimator.ofFloat(swatch4, "translationY",
                swatch4.getTranslationY(),
                0);

        ObjectAnimator swatch5Anim = ObjectAnimator.ofFloat(swatch5, "translationY",
                swatch5.getTranslationY(),
                0);

        // Swatches start 50 ms apart in order, and the toolbar follows last at 250 ms.
        swatch2Anim.setStartDelay(50);
        swatch3Anim.setStartDelay(100);
        swatch4Anim.setStartDelay(150);
        swatch5Anim.setStartDelay(200);
        toolAnim.setStartDelay(250);

        AnimatorSet swatchAnims = new AnimatorSet();
        // Duration set on the `AnimatorSet` applies to every child animator, so each slide takes
        // 400 ms after its own delay.
        swatchAnims.setDuration(400);
        swatchAnims.setInterpolator(new DecelerateInterpolator());
        swatchAnims.playTogether(swatch1Anim, swatch2Anim, swatch3Anim, swatch4Anim, swatch5Anim,
                toolAnim);
        swatchAnims.start();

        ObjectAnimator alpha = ObjectAnimator.ofFloat(colorPicker, "alpha", 0f, 1f);
        alpha.setDuration(600);
        alpha.start();

        colorPicker.setColorAnim(colors[selectedIndex]);

        LinearLayout bottomPanel = (LinearLayout) findViewById(R.id.bottomPanel);

        // The panel starts a further distance equal to its own width below its current offset,
        // then slides to zero over 500 ms.
        ObjectAnimator toolPanel = ObjectAnimator.ofFloat(bottomPanel, "translationY",
                bottomPanel.getTranslationY() + bottomPanel.getWidth(), 0);

        LayoutTransition transition = new LayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, toolPanel);
        toolPanel.setDuration(500);
        toolPanel.start();

        // Entrance animations for the toolbar buttons
        float b1x = button1.getTranslationX(), b2x = button2.getTranslationX(),
                b3x = button3.getTranslationX(), b4x = button4.getTranslationX();

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(button1, "translationX",
                b1x, 0);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(button2, "translationX",
                b2x, 0);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(button3, "translationX",
                b3x, 0);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(button4, "translationX",
                b4x, 0);

        // Corner buttons follow each other 75 ms apart.
        anim2.setStartDelay(75);
        anim3.setStartDelay(150);
        anim4.setStartDelay(225);

        AnimatorSet buttonAnims = new AnimatorSet();
        buttonAnims.playTogether(anim1, anim2, anim3, anim4);
        buttonAnims.start();

        // Entrance animations for the background
        ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
        // The layout background must be a `TransitionDrawable`, or this cast throws;
        // `startTransition` cross-fades from its first layer to its second over 300 ms.
        TransitionDrawable background = (TransitionDrawable) layout.getBackground();
        background.startTransition(300);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(layout, "alpha", 0, 1);
        alphaAnim.setDuration(100);
        alphaAnim.start();

        // Mark the entrance animations as finished after a short delay
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sleeps off the main thread so the UI keeps drawing; `onPostExecute` runs on
                    // the main thread, so the flag is written there after about 300 ms.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                animationDone = true;
            }

        }.execute();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Replaces what `onCreate` set up with the saved array and index; the keys must match
        // those written in `onSaveInstanceState`.
        this.colors = savedInstanceState.getIntArray("colors");
        this.selectedIndex = savedInstanceState.getInt("pointer", 0);
        colorPicker.applyColor(colors[selectedIndex], false);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the index and the current colors, which may differ in length from the defaults
        // after a resize.
        savedInstanceState.putInt("pointer", selectedIndex);
        savedInstanceState.putIntArray("colors", colors);
    }

    /**
     * These click handlers take a `View` and only forward to the real work, so the same operations
     * can also be called without a view.
     */
    public void buttonRandomize(View view) {
        randomizeAllColors();
    }

    public void buttonEditDetails(View view) {
        showThemeInfoDialog();
    }

    public void buttonUndo(View view) {
        undo();
    }

    public void buttonSave(View view) {
        savePalette();
    }

    /**
     * Makes the swatch toggles act as a single choice by unchecking every other child.
     * `selectedIndex` moves only if the clicked position lies within `colors`, and the picker then
     * animates to that slot's color.
     */
    public void onColorToggle(View view) {
        for (int i = 0; i < swatchGroup.getChildCount(); ++i) {
            ToggleButton button = (ToggleButton) swatchGroup.getChildAt(i);
            assert button != null;
            if (view.getId() != button.getId()) {
                button.setChecked(false);
            } else {
                button.setChecked(true);
                if (i < colors.length) {
                    selectedIndex = i;
                }
            }
        }
        colorPicker.setColorAnim(colors[selectedIndex]);
    }

    /**
     * Builds the swatch background. The checked state shows the full color block, while the
     * unchecked state shows the same shape inset at the bottom, so unselected swatches look
     * shorter. Slots past the palette length are hidden.
     */
    private void updateSwatch(int id) {
        ToggleButton button = (ToggleButton) swatchGroup.getChildAt(id);
        GradientDrawable shape = new GradientDrawable();

        if (id < colors.length) {
            shape.setColor(colors[id]);
        } else {
            button.setVisibility(View.GONE);
        }

        if (id == selectedIndex) {
            button.setChecked(true);
        } else {
            button.setChecked(false);
        }

        shape.setCornerRadius(0);
        // Converts 12 dp to pixels for the current screen, e.g. 24 px at density 2.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        Drawable padded = new InsetDrawable(shape, 0, 0, 0, pad);

        StateListDrawable colorButton = new StateListDrawable();
        // A `StateListDrawable` uses the first matching state, so the checked entry must be added
        // before the empty state, which matches everything.
        colorButton.addState(new int[]{android.R.attr.state_checked}, shape);
        colorButton.addState(new int[]{}, padded);

        if (button != null) {
            button.setBackgroundDrawable(colorButton);
        }
    }

    /**
     * Shows the title in the action bar and "by" plus the author as the toolbar subtitle.
     */
    public void showPaletteTitle(Palette p) {
        setTitle(p.getTitle());
        toolbar.setSubtitle(getString(R.string.library_by) + " " + p.getAuthor());
    }

    public void savePalette() {
        // Copies the working colors into the model, since edits touch only the array until now.
        palette.setColors(colors);

        Intent startIntent = getIntent();
        int paletteId = -1;

        // A copy is always saved as a new palette; otherwise the passed id,
        // if any, is overwritten.
        if (!startIntent.getBooleanExtra("com.obvemex.wallpaper.EDIT_COPY", false)) {
            paletteId = startIntent.getIntExtra("com.obvemex.wallpaper.ID", -1);
        }

        // An ID of zero or more replaces that row; -1 (a copy, or no ID passed) inserts a new
        // palette with category 3, the same value used for the library extra, the theme count and
        // the author check in `onPaletteCursorLoaded`.
        if (paletteId > -1) {
            repository.replacePalette(paletteId, palette);
        } else {
            repository.insertPalette(getContentResolver(), palette, 3);
        }

        // Opens the library on category 3; this activity is not finished here.
        startActivity(
                new Intent(this, LibraryActivity.class)
                        .putExtra("com.obvemex.wallpaper.CATEGORY", 3));

    }

    public void addColor(View v) {
        // The size dialog calls back into `resizePalette` when a size is picked.
        PaletteSizeDialog dialogFragment = PaletteSizeDialog.newInstance();
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * `Arrays.copyOf` truncates or pads with zeros, and each zero slot takes the default color at
     * its index. E.g. [a,b,c] resized to 5 becomes [a,b,c,0,0] and then
     * [a,b,c,defaultColors[3],defaultColors[4]], with `selectedIndex` 2. Any existing slot whose
     * value is 0 is replaced as well.
     */
    public void resizePalette(int size) {
        pushUndoState(this.colors);

        int resizedColors[] = Arrays.copyOf(colors, size);

        // Clones so the loop can test the padded copy while writing defaults into `colors`.
        colors = resizedColors.clone();
        selectedIndex = colors.length / 2;

        for (int i = 0; i < resizedColors.length; i++) {
            if (resizedColors[i] == 0) {
                colors[i] = defaultColors[i];
            }
        }

        refreshSwatches(colors);
        colorPicker.setColorAnim(colors[selectedIndex]);
    }

    /**
     * The parameter hides the field of the same name. Callers pass the field, and visibility
     * follows the array's length before each swatch is redrawn.
     */
    public void refreshSwatches(int[] colors) {
        for (int i = 0; i < swatchGroup.getChildCount(); i++) {
            swatchGroup.getChildAt(i).setVisibility(i < colors.length ? View.VISIBLE : View.GONE);
            updateSwatch(i);
        }
    }

    public void randomizeColor(View v) {
        pushUndoState(this.colors);

        Random rand = new Random();
        // Each channel is uniform over 0 to 255, and alpha is fixed at 255, so random colors are
        // always opaque.
        int red = rand.nextInt(256);
        int green = rand.nextInt(256);
        int blue = rand.nextInt(256);

        colors[selectedIndex] = Color.argb(255, red, green, blue);

        // Uses the same more-than-two-colors rule as picker drags, and redraws all swatches only
        // when neighbors may have changed.
        if (isInterpolateEnabled() && colors.length > 2) {
            colors = ShareUtils.recolorPalette(colors, selectedIndex);
            refreshSwatches(colors);
        } else {
            updateSwatch(selectedIndex);
        }
        colorPicker.setColorAnim(colors[selectedIndex]);
    }

    public void showHexFragment(View v) {
        // Passes the current color as the dialog's starting value; the accepted code returns
        // through `onCodeRead`.
        HexColorDialog dialogFragment = HexColorDialog.newInstance(colors[selectedIndex]);
        dialogFragment.show(getFragmentManager(), null);
    }

    public void randomizeAllColors() {
        pushUndoState(this.colors);

        Random rand = new Random();

        // Every slot is replaced, and one undo entry covers the whole change.
        for (int i = 0; i < colors.length; ++i) {

            int red = rand.nextInt(256);
            int green = rand.nextInt(256);
            int blue = rand.nextInt(256);

            colors[i] = Color.argb(255, red, green, blue);
        }

        // Here `recolorPalette` runs whenever interpolation is on, without the
        // more-than-two-colors condition of the single-color paths.
        if (isInterpolateEnabled()) {
            colors = ShareUtils.recolorPalette(colors, selectedIndex);
        }

        refreshSwatches(colors);

        colorPicker.setColorAnim(colors[selectedIndex]);

    }

    public boolean isInterpolateEnabled() {
        return interpolateToggle.isChecked();
    }

    public void interpolatePalette(View v) {
        pushUndoState(this.colors);

        // `expandPalette` returns a new array, and `refreshSwatches` shows or hides buttons to
        // match its length.
        colors = ShareUtils.expandPalette(colors);
        refreshSwatches(colors);

        colorPicker.setColorAnim(colors[selectedIndex]);

    }

    public void showThemeInfoDialog() {
        CreatorInfoDialog infoDialog = CreatorInfoDialog.newInstance();
        infoDialog.show(getFragmentManager(), "Theme Info Dialog");
    }

    public Palette getPalette() {
        return this.palette;
    }

    /**
     * When more than 20 entries are held, the oldest is dropped before adding, so the stack
     * settles at 21: at 21 entries a push removes one and adds one. Null input is ignored.
     */
    private void pushUndoState(int[] savedColors) {
        if (undoHistory.size() > 20) {
            undoHistory.removeFirst();
        }
        if (savedColors != null) {
            undoHistory.add(savedColors.clone());
        }
    }

    public void undo() {
        if (undoHistory.size() > 0) {
            // Pops the newest snapshot and uses it directly as `colors`; it is a clone that only
            // the history held.
            colors = undoHistory.getLast();
            undoHistory.removeLast();
            refreshSwatches(colors);
            // A restored palette may be shorter, e.g. going back from 5 colors to 3 with index 4
            // selected moves the selection to 1.
            if (selectedIndex >= colors.length) {
                selectedIndex = colors.length / 2;
            }
            colorPicker.setColorAnim(colors[selectedIndex]);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the palette provider for the row whose `_id` matches the intent's ID extra.
        // Without the extra the argument is "-1", and an empty cursor is handled as a new palette
        // in `onPaletteCursorLoaded`.
        Uri baseUri = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");

        String[] projection = PaletteContract.PaletteColumns.COLUMNS;

        Intent startIntent = getIntent();
        String currentPaletteId = String.valueOf(startIntent.getIntExtra("com.obvemex.wallpaper.ID", -1));

        String selection = "_id LIKE ?";

        String[] selectionArgs = {currentPaletteId};

        return new CursorLoader(this, baseUri, projection, selection, selectionArgs, null);
    }

    public void onPaletteCursorLoaded(Loader<Cursor> loader, Cursor data) {
        String defaultAuthor = QrUtils.getCreatorAuthor(this);

        // A row means an existing palette is being edited; no row means a fresh palette that needs
        // a default author and title.
        if (data.moveToFirst()) {

            // If cursor exists, we edit input details to reflect new palette
            colors = Palette.parseColors(data.getString(data
                    .getColumnIndexOrThrow("color_values")));

            // Resets the selection to the middle of the loaded palette, which may differ in length
            // from the defaults drawn in `onCreate`.
            this.selectedIndex = colors.length / 2;

            for (int i = 0; i < swatchGroup.getChildCount(); ++i) {
                updateSwatch(i);
            }
            colorPicker.applyColor(colors[selectedIndex], false);

            palette.setColors(colors);

            boolean editCopy = getIntent().getBooleanExtra("com.obvemex.wallpaper.EDIT_COPY", false);

            String title;
            // A copy gets the same prefix as the library path, so `savePalette` inserts it under a
            // distinguishable title.
            title = editCopy ?
                    getString(R.string.library_edit_copy_title) + " "
                            + data.getString(data.getColumnIndexOrThrow("title"))
                    : data.getString(data.getColumnIndexOrThrow("title"));
            palette.setTitle(title);

            palette.setPaletteId(data.getInt(data.getColumnIndexOrThrow
                    ("paletteid")));
            palette.setVotes(data.getInt(data.getColumnIndexOrThrow
                    ("_id")));

            int category = data.getInt(data.getColumnIndexOrThrow(
                    "category"));

            // The stored author is kept only for category 3 rows; any other category is credited
            // to the local creator name.
            if (category == 3) {
                palette.setAuthor(data.getString(data.getColumnIndexOrThrow
                        ("author")));
            } else {
                palette.setAuthor(defaultAuthor);
            }

            // The column is read as text; `Boolean.parseBoolean` yields true only for "true" in
            // any case, and false for null or anything else.
            palette.setFavourite(Boolean.parseBoolean(data.getString(data.getColumnIndexOrThrow
                    ("favourite"))));

        } else {

            palette.setAuthor(defaultAuthor);

            int themeCount = repository.countPalettesInCategory(3);
            // E.g. with 4 palettes already in category 3 the title is the default name followed by
            // " #5".
            palette.setTitle(getString(R.string.creator_default_theme_name) + " #" + (++themeCount));
        }
        // Reached from both branches, so the toolbar always reflects the loaded or generated
        // title.
        showPaletteTitle(palette);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDialogReady(DialogFragment dialog) {
        // The info dialog edited the shared `palette` object directly, so only the displayed title
        // needs refreshing.
        showPaletteTitle(palette);
    }

    @Override
    public void onCodeRead(String hex) {
        try {
            // The hex string arrives without '#'; six digits parse as an opaque color. Bad input
            // throws `IllegalArgumentException`, which is caught here, leaving the colors
            // unchanged.
            colors[selectedIndex] = Color.parseColor("#" + hex);

            if (isInterpolateEnabled()) {
                colors = ShareUtils.recolorPalette(colors, selectedIndex);
            }

            refreshSwatches(colors);
            colorPicker.setColorAnim(colors[selectedIndex]);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the possible palette sizes as buttons, where button i means size i+1. It highlights
     * the current size and calls `resizePalette` with the chosen one.
     */
    public static class PaletteSizeDialog extends DialogFragment {

        int paletteSize;

        public static PaletteSizeDialog newInstance() {
            return new PaletteSizeDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the activity's current length to decide which button to highlight.
            paletteSize = ((PaletteCreatorActivity) getActivity()).colors.length;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View view = inflater.inflate(R.layout.dialog_palette_size, null);

            ViewGroup sizeButtons = (ViewGroup) view.findViewById(R.id.size_buttons);

            for (int i = 0; i < sizeButtons.getChildCount(); ++i) {

                Button button = (Button) sizeButtons.getChildAt(i);
                // E.g. a 3-color palette tints button 2 with `defaultColors[2]`.
                if (i == paletteSize - 1) {
                    button.setTextColor(defaultColors[i]);
                }

                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Button positions are zero-based
                        paletteSize = index + 1;
                        ((PaletteCreatorActivity) getActivity()).resizePalette(paletteSize);
                        // Allows dismissal even after the activity has saved its state, where a
                        // plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }

                });
            }

            view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().cancel();
                }
            });

            builder.setView(view);

            return builder.create();
        }

    }

    /**
     * Hex entry with its own on-screen keypad. It starts from the color passed in its arguments,
     * previews the typed code live, and returns exactly six hex digits to the activity's
     * `CodeReadCallback`.
     */
    public static class HexColorDialog extends DialogFragment {

        private QrUtils.CodeReadCallback listener;

        public static HexColorDialog newInstance(int startingColor) {
            HexColorDialog dialog = new HexColorDialog();

            Bundle args = new Bundle();
            args.putInt("color", startingColor);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Casts the host activity; attaching to an activity that does not implement
            // `CodeReadCallback` throws `ClassCastException`.
            listener = (QrUtils.CodeReadCallback) activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity()
                    .getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_hexcode, null);
            final EditText hexField = (EditText) dialogView.findViewById(R.id.edithex);
            // Masking drops the alpha byte and formats six uppercase digits, e.g. 0xFF3366CC
            // becomes "3366CC".
            hexField.append(String.format("%06X", getArguments().getInt("color") & 0xFFFFFF));
            // Disclude default keyboard
            hexField.setKeyListener(null);

            final View background = dialogView.findViewById(R.id.background);
            // The preview starts from the full starting color, alpha included.
            background.setBackgroundColor(getArguments().getInt("color"));

            dialogView.findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String hex = hexField.getText().toString();
                    // The keypad caps input at six characters, so any shorter entry gets a toast
                    // instead of being accepted.
                    if (hex.length() == 6) {
                        listener.onCodeRead(hexField.getText().toString());
                        dismissAllowingStateLoss();
                    } else {
                        Toast.makeText(getActivity(), R.string.hex_short_toast, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });

            dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().cancel();
                }
            });

            hexField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // The preview updates only once the code is complete; a parse failure keeps
                    // the previous preview color.
                    String code = hexField.getText().toString();
                    if (code.length() == 6) {
                        try {
                            background.setBackgroundColor(Color.parseColor("#" + code));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            ImageButton hexBack = (ImageButton) dialogView.findViewById(R.id.hex_back);

            hexBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable hexTextEditable = hexField.getText();
                    if (hexTextEditable.length() > 0) {
                        // Removes the last character; an empty field is left as it is.
                        hexTextEditable.delete(hexTextEditable.length() - 1, hexTextEditable.length());
                    }
                }
            });

            hexBack.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press clears the whole code, and returning true keeps the short click
                    // from also firing.
                    hexField.getText().clear();
                    return true;
                }
            });

            TableLayout hexRegion = (TableLayout) dialogView.findViewById(R.id.keytable);

            // Walks every keypad row and button. Each button's tag gives both its label and the
            // text it appends, so every button needs a tag.
            for (int row = 0; row < hexRegion.getChildCount(); ++row) {
                TableRow regionRow = (TableRow) hexRegion.getChildAt(row);

                for (int hexBtn = 0; hexBtn < regionRow.getChildCount(); ++hexBtn) {
                    Button button = (Button) regionRow.getChildAt(hexBtn);

                    final String label = button.getTag().toString();
                    button.setText(label);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int maxLength = 6;
                            // Enforces the six-digit limit at input time, which the accept check
                            // relies on.
                            if (hexField.getText().length() < maxLength) {
                                hexField.append(label);
                            }
                        }
                    });
                }
            }

            builder.setView(dialogView);

            return builder.create();
        }

    }

    /**
     * Edits the title and author of the activity's `Palette` in place. It stores the author in
     * default shared preferences under "creator_author" and tells the activity through
     * `DialogCallback` to redraw the title.
     */
    public static class CreatorInfoDialog extends DialogFragment {

        private QrUtils.DialogCallback listener;

        public static CreatorInfoDialog newInstance() {
            return new CreatorInfoDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_creator_info, null);

            final EditText titleField = (EditText) view.findViewById(R.id.creator_dialog_title);

            final EditText authorField = (EditText) view.findViewById(R.id.creator_dialog_author);

            // This is the same instance the activity saves, so changes here are what `savePalette`
            // writes.
            final Palette palette = ((PaletteCreatorActivity) getActivity()).getPalette();

            titleField.append(palette.getTitle());
            authorField.append(palette.getAuthor());

            view.findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = titleField.getText().toString();
                    String author = authorField.getText().toString();

                    // Both fields must be non-empty; otherwise nothing changes and a toast is
                    // shown.
                    if (title.length() > 0 && author.length() > 0) {
                        palette.setTitle(title);
                        palette.setAuthor(author);

                        // `commit` writes the preference synchronously before the callback runs.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(
                                "creator_author", palette.getAuthor()).commit();

                        // The activity responds by redrawing the title and subtitle from the
                        // updated palette.
                        listener.onDialogReady(CreatorInfoDialog.this);
                        dismissAllowingStateLoss();
                    } else {
                        Toast.makeText(getActivity(), R.string.details_dialog_empty,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().cancel();
                }
            });

            builder.setView(view);

            return builder.create();

        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // Wraps the cast failure in a `ClassCastException` with a message naming the
                // activity.
                listener = (QrUtils.DialogCallback) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }

}
