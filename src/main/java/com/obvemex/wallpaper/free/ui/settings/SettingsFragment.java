/*
 * Builds the wallpaper preference screen from XML, keeps it in step with SharedPreferences, and
 * loads the selected palette from a content provider for the palette entry. setupPreferences
 * inflates the screen, wires the click and change listeners, fills the share and rate intents and
 * starts loader 1. onCreateLoader queries the palette whose id PaletteManager holds, and
 * loadPaletteFromCursor updates the palette summary and the colors given to the pattern picker.
 * onResume restarts the loader and registers the change listener; onPause unregisters it and
 * resets premium-only values for users without premium. SettingsActivity calls the public lock,
 * unlock and reset methods after billing results.
 */
package com.obvemex.wallpaper.free.ui.settings;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.LibraryActivity;
import com.obvemex.wallpaper.free.PaletteManager;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.render.WallpaperSettings;
import com.obvemex.wallpaper.free.ui.PatternPickerDialog;
import com.obvemex.wallpaper.free.util.MiscUtils;
import com.obvemex.wallpaper.free.util.ShareUtils;
import com.obvemex.wallpaper.free.widget.ColorListPreference;
import com.obvemex.wallpaper.free.widget.PalettePreference;
import com.obvemex.wallpaper.free.widget.SeekBarPreference;

public class SettingsFragment extends PreferenceFragment
        implements LoaderManager.LoaderCallbacks,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Supplies the selected palette id for the loader query, and the default palette when the
     * query finds no row.
     */
    private PaletteManager paletteSelection;
    private Palette palette;
    /**
     * Category of the last loaded palette, passed on to the library screen; it stays 0 until a
     * palette row has been read.
     */
    private int category;

    /**
     * Set in setupPreferences; updateMovementOptions and resetLockedDefaults read it, so they
     * depend on setupPreferences having run first.
     */
    private SharedPreferences prefs;
    /**
     * Colors given to the pattern picker; this two-color array is replaced as soon as a palette
     * finishes loading.
     */
    private int[] colors = new int[]{Color.DKGRAY, Color.GREEN};

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are raw types, so the data arrives as Object and is cast to the Cursor
        // that onCreateLoader's CursorLoader produces.
        loadPaletteFromCursor(loader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        paletteSelection = new PaletteManager(getActivity());
        palette = new Palette();
        category = 0;

        // setupPreferences also calls setRetainInstance(true), so this instance and its fields
        // survive configuration changes.
        setupPreferences();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        //(re)start the loader for the palette
        getLoaderManager().restartLoader(1, null, this);

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        //Update movement options based on current settings
        updateMovementOptions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // WallpaperSettings rereads the stored values as they stand when the screen pauses.
        WallpaperSettings.loadPreferences();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        //Check if premium
        SettingsActivity activity = (SettingsActivity) getActivity();
        // Without premium, the locked keys are reset on every pause, so a premium value chosen on
        // this screen is not kept.
        if (!activity.isPremiumUnlocked()) {
            resetLockedDefaults();
        }
    }

    // Implements OnSharedPreferenceChangeListener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Both toggles change whether the random path option is available. Every key, handled or
        // not, then reloads the app settings. clear() reports a null key (API 30+ behaviour).
        switch (key != null ? key : "") {
            // Turning "surprise" on shows a toast; turning it off shows none.
            case "surprise":
                updateRandomPathState();
                if (sharedPreferences.getBoolean("surprise", false)) {
                    Toast.makeText(getActivity(), R.string.surprise_toast, Toast.LENGTH_LONG).
                            show();
                }
                break;
            case "doubletap":
                updateRandomPathState();
                // "doubletap" shows the same surprise_toast text when it is switched on.
                if (sharedPreferences.getBoolean("doubletap", false)) {
                    Toast.makeText(getActivity(), R.string.surprise_toast, Toast.LENGTH_LONG).
                            show();
                }
                break;
            default:
                //Do nothing for now
                break;
        }

        ObveMexApp.reloadSettings();

        // Update enabled/disabled state
        updateMovementOptions();
    }

    /**
     * Performs the same reload and enable/disable update as a preference change, for callers
     * outside the listener such as SettingsActivity.refreshSettings.
     */
    public void refresh() {
        ObveMexApp.reloadSettings();
        updateMovementOptions();
    }

    public void setupPaletteClick() {
        Preference palettePreference = findPreference("pref_palette");
        palettePreference.setOnPreferenceClickListener(new Preference.
                OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLibrary();
                // Returning true marks the click as handled, so the preference's default click
                // handling does not run.
                return true;
            }
        });
    }

    public void updateRandomPathState() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getActivity());
        boolean isSurprise = prefs.getBoolean("surprise", false);
        boolean isDbTap = prefs.getBoolean("doubletap", false);

        CheckBoxPreference randomPathPref = (CheckBoxPreference) findPreference("random_path_angle");

        if (randomPathPref != null) {
            // The random path option is enabled when at least one of the two toggles is on and
            // disabled when both are off; the step is skipped if the preference has been removed.
            if (isDbTap || isSurprise) {
                randomPathPref.setEnabled(true);
            } else {
                randomPathPref.setEnabled(false);
            }
        }
    }

    public void showLibrary() {
        Intent i = new Intent(getActivity(), LibraryActivity.class);
        // The extra is the category of the last loaded palette, or 0 if none has loaded.
        i.putExtra("com.obvemex.wallpaper.CATEGORY", category);
        startActivity(i);
    }

    public void updatePaletteSummary(String title, String summary,
                                     BitmapDrawable preview) {
        PalettePreference palettePreference = (PalettePreference)
                findPreference("pref_palette");
        palettePreference.setTitle(title);
        palettePreference.setSummary(summary);
        palettePreference.setBackgroundImage(preview);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void updateMovementOptions() {
        String rawModel = prefs.getString("model_p0",
                "0");
        // The model is stored as a String and parsed here; a non-numeric stored value would throw
        // NumberFormatException.
        int model = Integer.parseInt(rawModel);
        SeekBarPreference distancePref = (SeekBarPreference)
                findPreference("mov_distance");
        if (distancePref != null) {
            // Only models 3 and 4 use the distance slider; the default "0" disables it.
            switch (model) {
                case 3:
                    distancePref.setEnabled(true);
                    break;
                case 4:
                    distancePref.setEnabled(true);
                    break;
                default:
                    distancePref.setEnabled(false);
                    break;

            }
        }

        // The angle preference is enabled only while speed_rotation is 0. It is not null-checked,
        // so "angle" must exist in the loaded XML.
        int movType = prefs.getInt("speed_rotation", 0);
        Preference rotation = findPreference("angle");
        rotation.setEnabled((movType == 0));
    }

    public void setupPreferences() {

        if (getPreferenceScreen() != null) {
            // Clearing first means a second call after a purchase replaces the screen instead of
            // appending another copy of the XML.
            getPreferenceScreen().removeAll();
        }

        addPreferencesFromResource(R.xml.preferences);

        setRetainInstance(true);

        Preference patternPreference = findPreference("pattern_pref");
        patternPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PatternPickerDialog.
                        newInstance(!((SettingsActivity) getActivity()).isPremiumUnlocked()
                                , colors)
                        .show(getFragmentManager(), "pattern");
                return true;
            }
        });

        ListPreference surpriseInterval = (ListPreference)
                findPreference("surprise_interval");
        // getEntry is null when the stored value matches no entry; the summary then keeps its XML
        // text.
        CharSequence text = surpriseInterval.getEntry();
        if (text != null) {
            surpriseInterval.setSummary(text.toString());
        }
        surpriseInterval.setOnPreferenceChangeListener(new Preference
                .OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object
                    newValue) {
                SharedPreferences prefs = PreferenceManager.
                        getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // The value is committed synchronously and then set on the preference, so getEntry
                // reads back the new label for the summary. Returning true lets the normal change
                // handling run as well.
                editor.putString("surprise_interval", (String) newValue).commit();

                ((ListPreference) preference).setValue((String) newValue);
                preference.setSummary((((ListPreference) preference).
                        getEntry()).toString());

                return true;
            }


        });

        // prefs is assigned only here, which is why methods that read it must not run before the
        // first setupPreferences call.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setupPaletteClick();

        updateRandomPathState();

        //Implicit intent for activity to share the current app
        Preference preference = findPreference("pref_social_share");
        // getIntent returns the intent declared for this preference in the XML and is filled in
        // place; a preference without one would throw here.
        Intent i = preference.getIntent();
        i.setType("text/plain");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.app_name));
        // The shared text is the play_link string with the package name appended.
        i.putExtra(Intent.EXTRA_TEXT,
                getResources().getString(R.string.play_link) +
                        getActivity().getPackageName());

        //Implicit intent for activity to go to the play store page
        preference = findPreference("pref_rate");
        i = preference.getIntent();
        // The store page Uri is the market_link string followed by the package name.
        i.setData(Uri.parse(getResources().getString(R.string.market_link) +
                getActivity().getPackageName()));


        //The rate entry is only kept for Play Store installs
        if (!MiscUtils.isFromPlayStore(getActivity())) {
            Preference ratePreference = findPreference("pref_rate");
            if (ratePreference != null) {
                PreferenceCategory cat = (PreferenceCategory)
                        findPreference("pref_other_settings");
                cat.removePreference(ratePreference);

            }
        }

        //Start listening for the palette db
        getLoaderManager().initLoader(1, null, this);

    }


    /**
     * Locks premium features on the current screen without reloading it. The distance slider is
     * removed, the pattern summary shows the unlock text, the texture screen is disabled and the
     * buy entry opens the premium dialog. Each step is skipped when its preference is already
     * gone.
     */
    public void applyLockedState() {
        PreferenceCategory catMov = (PreferenceCategory)
                findPreference("category_movement");
        Preference distPref = findPreference("mov_distance");
        if (distPref != null) {
            catMov.removePreference(distPref);
        }
        Preference patternPref = findPreference("pattern_pref");
        if (patternPref != null) {
            patternPref.setSummary(getString(R.string.p0_unlock));
        }

        Preference textureScreen = findPreference("texture_screen");
        if (textureScreen != null) {
            textureScreen.setEnabled(false);
        }

        Preference buyPref = findPreference("buy_p0");
        if (buyPref != null) {
            buyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((SettingsActivity) getActivity()).showPremiumDialog();
                    return true;
                }
            });
        }
    }

    /**
     * Adds the pack0 shape preferences
     */
    public void addShapesPack() {
        PreferenceCategory packCategory = (PreferenceCategory)
                findPreference("category_shapes");
        // The model list is built in code, so it exists only after an unlock. Its key model_p0 is
        // the one updateMovementOptions reads and resetLockedDefaults sets back to "0".
        ColorListPreference pack0 = new ColorListPreference(getActivity(),
                R.drawable.pack0_bg, R.color.light_blue);
        pack0.setOrder(1);
        pack0.setKey("model_p0");
        pack0.setTitle(R.string.pack0_title);
        pack0.setSummary(R.string.pack0_summary);
        pack0.setIcon(R.drawable.ic_action_pack0);
        pack0.setLayoutResource(R.layout.preference_pack0);
        pack0.setDialogTitle(R.string.pack0_title);
        pack0.setDialogIcon(R.drawable.ic_action_pack0);
        pack0.setEntries(R.array.p0_entries);
        pack0.setEntryValues(R.array.p0_values);
        pack0.setDefaultValue("0");

        //Check for the buy preference
        Preference buyPref = findPreference("buy_p0");
        if (buyPref != null) {
            // The buy entry is removed before the list is added, so the category never shows both.
            packCategory.removePreference(buyPref);
        }
        packCategory.addPreference(pack0);

        //check for redeem code preference
        PreferenceScreen advScreen = (PreferenceScreen)
                findPreference("preferences_advanced");
        // The redeem entry lives inside the advanced screen, so it is looked up and removed there.
        Preference redeemPref = advScreen.findPreference("redeem");
        if (redeemPref != null) {
            advScreen.removePreference(redeemPref);
        }

    }

    public void removeColorPreferences() {
        // Each removal is skipped when its preference is missing, so a second call finds nothing
        // left to remove.
        PreferenceCategory catColors = (PreferenceCategory)
                findPreference("category_colors");
        Preference patternPref = findPreference("pattern_pref");
        if (patternPref != null) {
            catColors.removePreference(patternPref);
        }
        Preference texturePref = findPreference("texture_screen");
        if (texturePref != null) {
            catColors.removePreference(texturePref);
        }
        PreferenceCategory catModel= (PreferenceCategory) findPreference("category_shapes");
        Preference xTriBuy = findPreference("buy_p0");
        if(xTriBuy != null) {
            catModel.removePreference(xTriBuy);
        }
        Preference xTriModel = findPreference("model_p0");
        if(xTriModel != null) {
            catModel.removePreference(xTriModel);
        }
      PreferenceCategory catMov= (PreferenceCategory) findPreference("category_movement");
        Preference movDistance = findPreference("mov_distance");
        if(movDistance != null) {
            catMov.removePreference(movDistance);
        }
    }

    public void resetLockedDefaults() {
        // apply writes in the background, and a registered change listener still hears each key,
        // which reloads the app settings.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("texture_pref", 0);
        editor.putString("model_p0", "0");
        editor.putString("shade_sec_color", "0");
        editor.putInt("shade_strength", 11);

        editor.apply();
    }

    //<editor-fold desc="Loader">
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query selects the single palettes_v2 row whose _id matches the selected id. The
        // argument is a decimal number with no LIKE wildcards, so LIKE acts as a text equality
        // match.
        Uri uri = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");
        String[] projection = new String[]{"title", "author", "color_values", "category"};
        String selection = "_id LIKE ?";
        String[] selectionArgs = new String[]{String.valueOf(paletteSelection
                .getPaletteId())};
        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void loadPaletteFromCursor(Loader<Cursor> loader, Cursor data) {

        int[] colors;
        BitmapDrawable preview;

        // moveToFirst is false for an empty cursor, for example an id with no row. The default
        // palette is then used, and category keeps its previous value.
        if (data.moveToFirst()) {

            String values = data.getString(data
                    .getColumnIndexOrThrow("color_values"));

            palette.setColors(Palette.parseColors(values));
            colors = palette.getColors();

            Bitmap strip = ShareUtils.createPaletteStrip(colors);
            preview = new BitmapDrawable(getResources(), strip);
            // With filtering, dithering and antialiasing off, the strip scales by nearest pixel
            // and keeps hard edges between color blocks.
            preview.setFilterBitmap(false);
            preview.setDither(false);
            preview.setAntiAlias(false);

            palette.setTitle(data.getString(data
                    .getColumnIndexOrThrow("title")));
            palette.setAuthor(data.getString(data
                    .getColumnIndexOrThrow("author")));
            category = (data.getInt(data
                    .getColumnIndexOrThrow("category")));

        } else {
            // The fallback replaces the palette field with a new object rather than filling the
            // existing one.
            palette = paletteSelection.createDefaultPalette();
            colors = palette.getColors();
            Bitmap strip = ShareUtils.createPaletteStrip(colors);
            preview = new BitmapDrawable(getResources(), strip);
            preview.setFilterBitmap(false);
            preview.setDither(false);
            preview.setAntiAlias(false);
        }

        // The author is shown as the summary line under the palette title.
        updatePaletteSummary(palette.getTitle(), palette.getAuthor(),
                preview);
        // These colors are the ones the pattern picker receives when it is opened from
        // setupPreferences.
        setColors(colors);
    }
    //</editor-fold>
}
