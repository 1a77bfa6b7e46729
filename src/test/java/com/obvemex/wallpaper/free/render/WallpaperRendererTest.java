/*
 * Tests WallpaperRenderer from its own package, reading fields such as backgroundColor directly
 * and private ones by reflection. surface() builds a renderer as its GL thread would, with a
 * Resources wrapper that records each raw resource opened, and then runs the surface callbacks.
 * saveState stores shape states in ObveMexApp, and the static helpers read them back;
 * StripesWallpaperServiceTest uses those helpers too. setUp resets the static settings so each
 * test starts with four shapes.
 */
package com.obvemex.wallpaper.free.render;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.Scroller;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.PaletteDatabaseHelper;
import com.obvemex.wallpaper.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /** Resources the renderer opens (shaders and textures), in order. */
    private final List<Integer> opened = new ArrayList<>();

    /**
     * WallpaperSettings keeps the first test's preferences and database in static fields; a real
     * process has one application, a test run has one per test.
     */
    public static void resetSettings(Context context) {
        ReflectionHelpers.setStaticField(WallpaperSettings.class, "prefs", null);
        ReflectionHelpers.setStaticField(WallpaperSettings.class, "paletteManager", null);
        ObveMexApp.clearShapeStates();
        // Four is the shape count that the tests in both classes assert.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("quantity", 4).commit();
    }

    public static void makeAllFavourites(Context context) {
        ContentValues values = new ContentValues();
        values.put("favourite", "true");
        // A null where clause marks every row of palettes_v2 as a favourite.
        new PaletteDatabaseHelper(context, "palette_db", null, 2).getWritableDatabase()
                .update("palettes_v2", values, null, null);
    }

    /** The shape states that the renderer saves, as text. */
    public static List<String> states(WallpaperRenderer renderer) {
        // saveState leaves exactly one state per current shape; after quantity changes from 4 to
        // 3, the list has 3 entries.
        renderer.saveState();
        List<String> states = new ArrayList<>();
        for (int i = 0; i < ObveMexApp.getShapeStateCount(); i++) {
            states.add(ObveMexApp.getShapeState(i).toString());
        }
        return states;
    }

    public static int color(Bundle state, String key) {
        // Rebuilds an opaque colour from the floats key1 to key3; for example, 0.2, 0.4 and 0.6
        // scale to 51, 102 and 153, which gives 0xFF336699.
        return Color.rgb(Math.round(state.getFloat(key + "1") * 255), Math.round(state.getFloat(key + "2") * 255),
                Math.round(state.getFloat(key + "3") * 255));
    }

    /**
     * Boxes the colours so that assertions can call contains on them.
     */
    public static List<Integer> list(int[] colors) {
        List<Integer> list = new ArrayList<>();
        for (int c : colors) {
            list.add(c);
        }
        return list;
    }

    @Before
    public void setUp() {
        resetSettings(context);
    }

    /** A renderer started on a new surface as the GL thread starts it. */
    private WallpaperRenderer surface(int width, int height) {
        // Settings are initialised from this test's application before the renderer reads them.
        WallpaperSettings.init(context);
        Resources base = context.getResources();
        // Keeps the real assets, metrics and configuration, and only records each id passed to
        // openRawResource, in order.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id, TypedValue value) {
                opened.add(id);
                return super.openRawResource(id, value);
            }
        };
        // The wrapped context routes the renderer's resource loads through the recording
        // Resources.
        WallpaperRenderer renderer = new WallpaperRenderer(new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, new Scroller(context));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }

    @Test
    public void backgroundAndShapesTakeThePaletteColorsAndShapesMove() {
        // Background method "1" with background shapes off puts palette colour 0 in the background
        // and gives the shapes colours from the rest of the palette.
        prefs.edit().putString("pref_bg_method", "1").putBoolean("pref_bg_shapes", false).commit();
        WallpaperRenderer renderer = surface(1080, 1920);
        List<Integer> palette = list(WallpaperSettings.getPaletteColors());
        assertEquals((int) palette.get(0), renderer.backgroundColor);
        List<Integer> others = palette.subList(1, palette.size());
        for (String key : asList("c1", "c2")) {
            // States are saved again for each key, and both top (c1) and bottom (c2) colours are
            // checked for all four shapes.
            renderer.saveState();
            for (int i = 0; i < 4; i++) {
                assertTrue(others.contains(color(ObveMexApp.getShapeState(i), key)));
            }
        }
        // Two frames in a row must change vertexData, and the copy keeps the first frame's values.
        renderer.onDrawFrame(null);
        float[] before = ((float[]) ReflectionHelpers.getField(renderer, "vertexData")).clone();
        renderer.onDrawFrame(null);
        assertFalse(Arrays.equals(before, ReflectionHelpers.getField(renderer, "vertexData")));
    }

    @Test
    public void aPaletteOfOneRepeatedColourShadesTheShapesWithIt() throws Exception {
        ContentValues same = new ContentValues();
        // Palette 1 becomes one colour repeated three times.
        same.put("color_values", "336699:336699:336699");
        new PaletteDatabaseHelper(context, "palette_db", null, 2).getWritableDatabase()
                .update("palettes_v2", same, "_id = 1", null);
        // On a thread of its own, so that a start that never ends fails the test.
        Thread start = new Thread(() -> states(surface(1080, 1920)));
        // As a daemon, a start that never ends cannot keep the JVM running, and the join gives up
        // after 20 s.
        start.setDaemon(true);
        start.start();
        start.join(20000);
        assertFalse(start.isAlive());
        // Shape 0's bottom colour is the repeated colour, 0xFF336699.
        assertEquals(0xFF336699, color(ObveMexApp.getShapeState(0), "c2"));
    }

    @Test
    public void eachModelGivesItsShapes() {
        // The model value is the index: 0 to 2 give StripeShape with angleMode equal to the model,
        // 3 gives OrbitStripe and 4 gives TriangleShape, each with angleMode 0.
        Class<?>[] classes = {StripeShape.class, StripeShape.class, StripeShape.class, OrbitStripe.class,
                TriangleShape.class};
        for (int model = 0; model < 5; model++) {
            prefs.edit().putString("model_p0", String.valueOf(model)).commit();
            Stripe[] shapes = ReflectionHelpers.getField(surface(1080, 1920), "shapes");
            assertEquals(4, shapes.length);
            for (Stripe shape : shapes) {
                assertEquals(classes[model], shape.getClass());
                assertEquals(model < 3 ? model : 0, shape.angleMode);
            }
        }
    }

    @Test
    public void eachTextureModeLoadsItsShadersAndTexture() {
        // The index is the texture_pref value, and 0 means no texture. Mode 0 opens only the flat
        // shaders, mode 1 the clamp shaders and then gradient0, and every other mode the test
        // shaders and then its own texture.
        int[] textures = {0, R.drawable.gradient0, R.drawable.check0, R.drawable.check2, R.drawable.grid0,
                R.drawable.grungy0, R.drawable.mosaic0, R.drawable.hexagon1, R.drawable.hexagon2, R.drawable.circles,
                R.drawable.triangles, R.drawable.rectangles1, R.drawable.camo, R.drawable.stripes};
        for (int mode = 0; mode < textures.length; mode++) {
            prefs.edit().putInt("texture_pref", mode).commit();
            opened.clear();
            surface(64, 32);
            List<Integer> expected = mode == 0 ? asList(R.raw.flat_vert, R.raw.flat_frag)
                    : mode == 1 ? asList(R.raw.clamp_vert, R.raw.clamp_frag, textures[1])
                    : asList(R.raw.test_vert, R.raw.test_frag, textures[mode]);
            assertEquals("mode " + mode, expected, opened);
        }
        // the orbit and triangle models take the other gradient
        prefs.edit().putInt("texture_pref", 1).putString("model_p0", "3").commit();
        opened.clear();
        surface(64, 32);
        assertEquals(asList(R.raw.clamp_vert, R.raw.clamp_frag, R.drawable.t_gradient), opened);
    }

    @Test
    public void surpriseModeSwitchesToAnotherFavouriteOncePerInterval() {
        // Two favourites, one of them the palette in use: a due surprise switches to the other.
        ContentValues favourite = new ContentValues();
        favourite.put("favourite", "true");
        new PaletteDatabaseHelper(context, "palette_db", null, 2).getWritableDatabase()
                .update("palettes_v2", favourite, "_id IN (1, 2)", null);
        // With lastsurprise 0, the first start switches from palette 1 to palette 2 and stores
        // today's day of month. A second start on the same day keeps palette 2.
        prefs.edit().putBoolean("surprise", true).putString("surprise_interval", "5").putInt("lastsurprise", 0)
                .commit();
        WallpaperRenderer renderer = surface(1080, 1920);
        int id = prefs.getInt("palette_id", 1);
        assertEquals(2, id);
        assertTrue(list(WallpaperSettings.getPaletteColors()).contains(renderer.backgroundColor));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), prefs.getInt("lastsurprise", 0));
        surface(1080, 1920);
        assertEquals(id, prefs.getInt("palette_id", 1));
    }

    @Test
    public void savedShapesComeBackWhenTheCountMatches() {
        // One frame moves the shapes first. A new renderer with the same quantity restores the
        // saved background and states, but with quantity 3 it builds fresh shapes rather than
        // taking the first three saved ones.
        WallpaperRenderer renderer = surface(1080, 1920);
        renderer.onDrawFrame(null);
        List<String> saved = states(renderer);
        WallpaperRenderer again = surface(1080, 1920);
        assertEquals(renderer.backgroundColor, again.backgroundColor);
        assertEquals(saved, states(again));
        prefs.edit().putInt("quantity", 3).commit();
        List<String> fresh = states(surface(1080, 1920));
        assertEquals(3, fresh.size());
        assertNotEquals(saved.subList(0, 3), fresh);
    }

    @Test
    public void requestedFrameIsCapturedForTheCallback() {
        WallpaperRenderer renderer = surface(64, 32);
        Bitmap[] captured = new Bitmap[1];
        // The callback gets a bitmap only on the frame after requestCapture, sized to the 64x32
        // surface, and each request yields a single capture.
        renderer.setCallback(bitmap -> captured[0] = bitmap);
        renderer.onDrawFrame(null);
        assertNull(captured[0]);
        renderer.requestCapture();
        renderer.onDrawFrame(null);
        assertEquals(64, captured[0].getWidth());
        assertEquals(32, captured[0].getHeight());
        captured[0] = null;
        renderer.onDrawFrame(null);
        assertNull(captured[0]);
    }
}
