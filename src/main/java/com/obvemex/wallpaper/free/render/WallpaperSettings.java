/*
 * Holds process-wide static settings for the renderer: preference values converted to render
 * units, zoom and camera state, a shared Random, and access to the current palette. init must run
 * first, because loadPreferences reads prefs, and getPaletteColors and selectRandomFavourite use
 * paletteManager, both of which init creates. Stripes read the cached color array, which callers
 * set through setCachedColors; getPaletteColors instead reads the palette from the database on
 * each call.
 */
package com.obvemex.wallpaper.free.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvemex.wallpaper.free.PaletteManager;

import java.util.Random;

public class WallpaperSettings {

    private static SharedPreferences prefs;

    private static Random random;

    private static PaletteManager paletteManager;
    /**
     * Both arrays start as five zeros until init or setCachedColors replaces them.
     */
    private static int[] paletteColors = {0, 0, 0, 0, 0};
    private static int[] cachedColors = {0, 0, 0, 0, 0};

    private static int modelId;
    private static float zoom;
    private static float cameraOffset;
    private static float zoomHypot;
    private static float sensitivity;
    private static float movDistance;
    private static int textureMode;
    private static int shadeSecondaryColor;
    private static float shadeStrength;
    private static float angle;
    private static float scale;
    private static float speed;
    private static float speedRotation;
    private static float scaleDev;
    private static float speedDev;
    private static float tileSize;
    private static int backgroundMethod;
    private static boolean bgShapes;
    private static boolean surprise;
    private static boolean randomPathAngle;
    private static int lastSurprise;
    private static int surpriseInterval;
    private static int quantity;

    /**
     * Loads the current palette colors and the preference values.
     */
    public static void init(Context context) {
        // The manager, prefs and Random are created once and reused by later init calls, while the
        // palette and preferences are reloaded every time.
        if (paletteManager == null) {
            paletteManager = new PaletteManager(context);
        }

        paletteColors = paletteManager.getCurrentPalette().getColors();

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (random == null) {
            random = new Random();
        }

        // Each init resets zoom and camera offset, and zoomHypot is set to hypot(1, 1) ≈ 1.414 to
        // match zoom 1.
        cameraOffset = 0.5f;
        zoom = 1.0f;
        zoomHypot = (float) Math.hypot(1, 1);

        loadPreferences();
    }

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static void loadPreferences() {
        // List preferences are stored as strings and parsed here; a non-numeric value throws
        // NumberFormatException.
        modelId = Integer.parseInt(prefs.getString("model_p0", "0"));
        quantity = prefs.getInt("quantity", 26);
        // Slider values are scaled to render units: sensitivity 6 gives 0.36, scale 6 gives 0.75
        // and shade strength 11 gives 1.
        sensitivity = prefs.getInt("sensitivity", 6) * 0.06f;
        speed = prefs.getInt("speed", 5);
        // Speed grows with the square of the slider: the default 5 gives 25 × 0.00003 = 0.00075,
        // and 10 gives 0.003.
        speed = speed * speed * 0.00003f;
        scale = prefs.getInt("scale", 6) / 8f;
        textureMode = prefs.getInt("texture_pref", 0);
        shadeSecondaryColor = Integer.parseInt(prefs.getString("shade_sec_color", "0"));
        shadeStrength = prefs.getInt("shade_strength", 11) / 11f;
        // Both deviations are divided by 11, so 5 gives about 0.455 and 4 gives about 0.364.
        scaleDev = prefs.getInt("scale_dev", 5) / 11f;
        speedRotation = prefs.getInt("speed_rotation", 0) * 0.02f;
        speedDev = prefs.getInt("speed_dev", 4) / 11f;
        backgroundMethod = Integer.parseInt(prefs.getString("pref_bg_method", "0"));
        bgShapes = prefs.getBoolean("pref_bg_shapes", true);
        surprise = prefs.getBoolean("surprise", false);
        randomPathAngle = prefs.getBoolean("random_path_angle", false);
        lastSurprise = prefs.getInt("lastsurprise", 0);
        surpriseInterval = Integer.parseInt(prefs.getString("surprise_interval", "5"));

        // While rotation is on, the stored angle is not reloaded, so the angle that advanceAngle
        // has built up survives a reload.
        if (speedRotation == 0f) {
            angle = prefs.getInt("angle", 20);
        }

        movDistance = prefs.getInt("mov_distance", 5) / 10f;
        // A larger tile_size gives smaller tiles: 5 gives 1.2 and 3 gives 2.
        tileSize = 6f / (prefs.getInt("tile_size", 5));
    }

    /**
     * Continuously add the rotational angle to itself.
     */
    public static void advanceAngle() {
        // With speed_rotation 1, each call adds 0.02 degrees, and % keeps the angle below 360; for
        // example, 359.99 + 0.02 becomes 0.01.
        angle += speedRotation;
        angle %= 360;
    }

    public static void setCameraOffset(float cameraOffset) {
        // Maps 0..1 onto 1..-1: 0 gives 1, 0.5 gives 0 and 1 gives -1.
        WallpaperSettings.cameraOffset = -(2f * cameraOffset - 1f);
    }

    public static float getCameraOffset() {
        return cameraOffset;
    }

    public static float getZoom() {
        return zoom;
    }

    public static void setZoom(float zoom) {
        WallpaperSettings.zoom = zoom;
        // zoomHypot must change together with zoom, since OrbitStripe places its pivot from it;
        // for example, zoom 2 gives √5 ≈ 2.24.
        WallpaperSettings.zoomHypot = (float) Math.hypot(1, zoom);
    }

    public static float getZoomHypot() {
        return zoomHypot;
    }

    public static Random getRandom() {
        // Created lazily, so stripes can draw random numbers even before init has run.
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    public static int getTextureMode() {
        return textureMode;
    }

    public static int getShadeSecondaryColor() {
        return shadeSecondaryColor;
    }

    public static float getShadeStrength() {
        return shadeStrength;
    }

    public static void setAngle(int angle) {
        WallpaperSettings.angle = angle;
    }

    public static float getAngle() {
        return angle;
    }

    public static float getScale() {
        return scale;
    }

    public static float getSpeed() {
        return speed;
    }

    public static float getScaleDev() {
        return scaleDev;
    }

    public static float getSpeedDev() {
        return speedDev;
    }

    public static int getBackgroundMethod() {
        return backgroundMethod;
    }

    public static boolean hasBgShapes() {
        return bgShapes;
    }

    public static boolean isSurprise() {
        return surprise;
    }

    public static boolean hasRandomPathAngle() {
        return randomPathAngle;
    }

    public static int getLastSurprise() {
        return lastSurprise;
    }

    public static void setLastSurprise(Context context, int lastSurprise) {
        WallpaperSettings.lastSurprise = lastSurprise;
        // The in-memory value changes at once, while apply writes the preference in the
        // background.
        getPrefs(context).edit().putInt("lastsurprise", lastSurprise).apply();
    }

    public static int getSurpriseInterval() {
        return surpriseInterval;
    }

    public static int getQuantity() {
        return quantity;
    }

    public static float getSensitivityZoom() {
        return sensitivity * zoom;
    }


    public static int getModelId() {
        return modelId;
    }

    public static float getMovDistance() {
        return movDistance;
    }

    public static int[] getPaletteColors() {
        // Queries the database on every call and replaces paletteColors.
        paletteColors = paletteManager.getCurrentPalette().getColors();
        return paletteColors;
    }

    /**
     * Delegate call to database's random palette function.
     *
     * @return The result of {@link PaletteManager#selectRandomFavourite()}.
     */
    public static boolean selectRandomFavourite() {
        // Throws NullPointerException if init has not run.
        return paletteManager.selectRandomFavourite();
    }

    public static void setCachedColors(int[] cachedColors) {
        WallpaperSettings.cachedColors = cachedColors;
    }

    public static int[] getCachedColors() {
        return cachedColors;
    }

    public static float getTileSize() {
        return tileSize;
    }
}
