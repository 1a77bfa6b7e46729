/*
 * Tests the live-wallpaper engine and the preview activity around WallpaperRenderer under
 * Robolectric, reading renderer internals by reflection. engine() builds the engine as the service
 * does and runs the surface callbacks by hand. Changes that reach the renderer through its
 * GLSurfaceView's queue are awaited with runGlEvents before anything is asserted. setUp clears the
 * static settings and shape states that outlive a test, and every test that builds an engine
 * destroys it at the end.
 */
package com.obvemex.wallpaper.free;

import static com.obvemex.wallpaper.free.render.WallpaperRendererTest.color;
import static com.obvemex.wallpaper.free.render.WallpaperRendererTest.list;
import static com.obvemex.wallpaper.free.render.WallpaperRendererTest.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obvemex.wallpaper.free.model.Palette;
import com.obvemex.wallpaper.free.render.Stripe;
import com.obvemex.wallpaper.free.render.TriangleShape;
import com.obvemex.wallpaper.free.render.WallpaperRenderer;
import com.obvemex.wallpaper.free.render.WallpaperRendererTest;
import com.obvemex.wallpaper.free.render.WallpaperSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StripesWallpaperServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        // This also sets quantity to 4, which is the shape count these tests assert.
        WallpaperRendererTest.resetSettings(context);
    }

    /** An engine created as Android creates it, with its surface created (as its GL thread does). */
    private StripesWallpaperService.StripesEngine engine() {
        StripesWallpaperService.StripesEngine engine = (StripesWallpaperService.StripesEngine) Robolectric
                .buildService(StripesWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // The renderer is called directly with null GL objects, so the shapes exist before any
        // test step.
        engine.renderer.onSurfaceCreated(null, null);
        engine.renderer.onSurfaceChanged(null, 1080, 1920);
        return engine;
    }

    /** Waits until the GL thread has run the events queued so far. */
    private static void runGlEvents(GLSurfaceView view) throws InterruptedException {
        // Events run in queue order, so the first latch waits for everything queued before it, and
        // the second waits for events queued while those ran. The 10-second limit turns a stalled
        // GL thread into a failure.
        for (int i = 0; i < 2; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            view.queueEvent(latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
    }

    private static int background(WallpaperRenderer renderer) {
        // Reflection is needed because the renderer's fields are read from another package.
        return ReflectionHelpers.getField(renderer, "backgroundColor");
    }

    private static boolean animating(WallpaperRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "animating");
    }

    /** Largest move of a vertex value between two frames 20 ms apart. */
    private static float travel(WallpaperRenderer renderer) {
        SystemClock.sleep(20);
        renderer.onDrawFrame(null);
        float[] before = ((float[]) ReflectionHelpers.getField(renderer, "vertexData")).clone();
        SystemClock.sleep(20);
        renderer.onDrawFrame(null);
        float[] after = ReflectionHelpers.getField(renderer, "vertexData");
        float max = 0;
        for (int i = 0; i < after.length; i++) {
            max = Math.max(max, Math.abs(after[i] - before[i]));
        }
        return max;
    }

    @Test
    public void engineRunsTheRendererWhileVisibleAndSavesShapesOnDestroy() {
        StripesWallpaperService.StripesEngine engine = engine();
        // The GL view renders with the engine's own renderer. The engine is listed in
        // ObveMexApp.engines from creation until onDestroy.
        assertSame(engine.renderer, ReflectionHelpers.getField(engine.glView, "mRenderer"));
        assertTrue(ObveMexApp.engines.contains(engine));
        // Visibility switches the renderer's animating flag on and off.
        engine.onVisibilityChanged(true);
        assertTrue(animating(engine.renderer));
        engine.renderer.onDrawFrame(null);
        engine.onVisibilityChanged(false);
        assertFalse(animating(engine.renderer));
        engine.onDestroy();
        // onDestroy saves one state per shape, which is 4 with the quantity set in setUp.
        assertEquals(4, ObveMexApp.getShapeStateCount());
        assertFalse(ObveMexApp.engines.contains(engine));
    }

    @Test
    public void offsetsScrollTheShapesAndMoveTheCamera() {
        StripesWallpaperService.StripesEngine engine = engine();
        engine.onVisibilityChanged(true);
        // Movement with no offset change is the baseline for the scrolling check.
        float still = travel(engine.renderer);
        // xOffset 0.25 with xOffsetStep 0.25 must give camera offset 0.5, and vertices must then
        // move more than five times the baseline.
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        assertEquals(0.5f, WallpaperSettings.getCameraOffset(), 1e-6f);
        assertTrue(travel(engine.renderer) > 5 * still);
        engine.onDestroy();
    }

    /**
     * Sends down, up, down and up at (10,10), 100 ms apart, which makes two taps within 300 ms;
     * the start times keep separate gestures a second apart.
     */
    private static void doubleTap(StripesWallpaperService.StripesEngine engine, long time) {
        for (int i = 0; i < 4; i++) {
            engine.onTouchEvent(MotionEvent.obtain(time, time + 100 * i,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void doubleTapSwitchesToAnotherFavouriteWhenEnabled() throws InterruptedException {
        // Every palette is a favourite, so a switch always has a target.
        WallpaperRendererTest.makeAllFavourites(context);
        StripesWallpaperService.StripesEngine engine = engine();
        // Without the "doubletap" preference, the gesture leaves palette_id at 1, even after the
        // GL queue has drained.
        doubleTap(engine, 0);
        runGlEvents(engine.glView);
        assertEquals(1, prefs.getInt("palette_id", 1));
        prefs.edit().putBoolean("doubletap", true).commit();
        doubleTap(engine, 1000);
        runGlEvents(engine.glView);
        // Once the preference is enabled, the same gesture changes palette_id, and the renderer's
        // background is taken from the new palette.
        assertNotEquals(1, prefs.getInt("palette_id", 1));
        int[] colors = new PaletteManager(context).getCurrentPalette().getColors();
        assertTrue(list(colors).contains(background(engine.renderer)));
        engine.onDestroy();
    }

    @Test
    public void paletteChangeReachesTheRunningRenderer() throws InterruptedException {
        StripesWallpaperService.StripesEngine engine = engine();
        // Selecting palette 2 reaches the running renderer without any engine call. After the
        // queue drains, the background and every shape's c1 colour come from palette 2.
        new PaletteManager(context).setPaletteId(2);
        runGlEvents(engine.glView);
        List<Integer> colors = list(new PaletteManager(context).getCurrentPalette().getColors());
        assertTrue(colors.contains(background(engine.renderer)));
        states(engine.renderer);
        for (int i = 0; i < 4; i++) {
            assertTrue(colors.contains(color(ObveMexApp.getShapeState(i), "c1")));
        }
        // Saved over in the creator, the palette in use reaches the wallpaper too.
        int[] saved = {Color.RED, Color.GREEN, Color.BLUE};
        new PaletteDao(context).replacePalette(2, new Palette("Mine", "Me", saved));
        runGlEvents(engine.glView);
        assertTrue(list(saved).contains(background(engine.renderer)));
        engine.onDestroy();
    }

    @Test
    public void changedSettingsRebuildTheShapesKeepingTheirStates() throws InterruptedException {
        StripesWallpaperService.StripesEngine engine = engine();
        List<String> before = states(engine.renderer);
        // Model "4" selects TriangleShape. reloadSettings rebuilds the shapes with the new class,
        // but their saved states, compared as text, stay the same.
        prefs.edit().putString("model_p0", "4").commit();
        ObveMexApp.reloadSettings();
        runGlEvents(engine.glView);
        Stripe[] shapes = ReflectionHelpers.getField(engine.renderer, "shapes");
        assertEquals(TriangleShape.class, shapes[0].getClass());
        assertEquals(before, states(engine.renderer));
        // Changing the quantity and calling notifySettingsChanged rebuilds the renderer with two
        // shapes.
        prefs.edit().putInt("quantity", 2).commit();
        ObveMexApp.notifySettingsChanged();
        runGlEvents(engine.glView);
        assertEquals(2, ((Stripe[]) ReflectionHelpers.getField(engine.renderer, "shapes")).length);
        engine.onDestroy();
    }

    @Test
    public void previewRunsTheRendererWhileShown() {
        // setup() runs create, start and resume, so the renderer is animating and glView is the
        // content view's first child. pause() stops the animation.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = controller.get();
        assertSame(activity.glView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(animating(activity.renderer));
        activity.renderer.onSurfaceCreated(null, null);
        activity.renderer.onSurfaceChanged(null, 1080, 1920);
        activity.renderer.onDrawFrame(null);
        controller.pause();
        assertFalse(animating(activity.renderer));
        controller.stop().destroy();
    }
}
