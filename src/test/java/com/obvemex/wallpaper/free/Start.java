/*
 * Drives the wallpaper under Robolectric and prints what it shows instead of asserting. One engine
 * is made visible, given a 1080x1920 surface and drawn for 30 frames. saveState then stores the
 * shape states in ObveMexApp, and the printing reads them, so it must run first. The settings
 * activity is then set up, and its preference tree is printed recursively.
 */
package com.obvemex.wallpaper.free;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.obvemex.wallpaper.free.render.WallpaperSettings;
import com.obvemex.wallpaper.free.ui.settings.SettingsActivity;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): under Robolectric, Android creates ObveMexApp; the wallpaper picker creates the
 * wallpaper engine, which draws frames, and its Settings button opens the settings screen. Prints what they show.
 * Surefire's default names leave it out of the test run; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        StripesWallpaperService.StripesEngine engine = (StripesWallpaperService.StripesEngine)
                Robolectric.buildService(StripesWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        // The renderer callbacks get null GL arguments and are called in the order created,
        // changed, draw, as a GL thread calls them.
        engine.renderer.onSurfaceCreated(null, null);
        engine.renderer.onSurfaceChanged(null, 1080, 1920);
        for (int i = 0; i < 30; i++) {
            engine.renderer.onDrawFrame(null);
        }
        // The state reads below see only what this call stores in ObveMexApp.
        engine.renderer.saveState();
        StringBuilder palette = new StringBuilder();
        for (int color : WallpaperSettings.getPaletteColors()) {
            // Masking with 0xFFFFFF drops the alpha byte so %06X gives six digits; for example,
            // opaque red 0xFFFF0000 prints #FF0000.
            palette.append(String.format(" #%06X", color & 0xFFFFFF));
        }
        System.out.println("Wallpaper palette:" + palette);
        System.out.printf("Wallpaper drew %d shapes on #%06X%n", ObveMexApp.getShapeStateCount(),
                ObveMexApp.getSavedBackgroundColor() & 0xFFFFFF);
        // A TreeSet drops repeated colours and prints the rest sorted.
        Set<String> shapeColors = new TreeSet<>();
        for (int i = 0; i < ObveMexApp.getShapeStateCount(); i++) {
            shapeColors.add(rgb(ObveMexApp.getShapeState(i), "c1"));
            shapeColors.add(rgb(ObveMexApp.getShapeState(i), "c2"));
        }
        System.out.println("Shape colours (top and bottom):" + String.join("", shapeColors));
        engine.onDestroy();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        System.out.println("Settings screen:");
        print(fragment.getPreferenceScreen(), "  ");
    }

    /**
     * A colour is stored as three floats from 0 to 1 under prefix + 1 to 3, so the prefix "c1"
     * reads c11, c12 and c13. Each float is scaled to 0 to 255 and rounded; for example, 0.5
     * becomes 127.5, which rounds to 128, printed as "80".
     */
    private static String rgb(Bundle shape, String prefix) {
        StringBuilder hex = new StringBuilder();
        for (int channel = 1; channel <= 3; channel++) {
            hex.append(String.format("%02X", Math.round(shape.getFloat(prefix + channel) * 255)));
        }
        return " #" + hex;
    }

    /**
     * Walks the preference tree depth first. A group prints its title with a colon, even when that
     * title is null, and then recurses two spaces deeper. A leaf prints its title, its summary in
     * parentheses and a [disabled] marker, and a leaf without a title is skipped.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            CharSequence summary = preference.getSummary();
            if (preference instanceof PreferenceGroup) {
                System.out.println(indent + preference.getTitle() + ":");
                print((PreferenceGroup) preference, indent + "  ");
            } else if (preference.getTitle() != null) {
                System.out.println(indent + preference.getTitle() + (summary == null ? "" : " (" + summary + ")")
                        + (preference.isEnabled() ? "" : " [disabled]"));
            }
        }
    }
}
