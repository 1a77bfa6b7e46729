package com.obvemex.wallpaper.free;

import android.app.Application;
import android.os.Bundle;

import com.obvemex.wallpaper.free.render.WallpaperRenderer;
import com.obvemex.wallpaper.free.render.WallpaperSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: reaches the running wallpaper engines, and keeps the shape states and the
 * background color across surface restarts.
 */
public class ObveMexApp extends Application {

    /**
     * Engines of StripesWallpaperService between their onCreate and onDestroy.
     */
    static final List<StripesWallpaperService.StripesEngine> engines = new CopyOnWriteArrayList<>();
    private static final List<Bundle> shapeStates = new ArrayList<>();
    private static int backgroundColor;
    private AppComponent component;

    public AppComponent getComponent() {
        if (component == null) {
            component = new AppComponent(this);
        }
        return component;
    }

    /**
     * The running renderers take the current palette on their GL thread.
     */
    public static void notifyPaletteChanged() {
        for (StripesWallpaperService.StripesEngine engine : engines) {
            WallpaperRenderer renderer = engine.renderer;
            engine.glView.queueEvent(() -> renderer.setPalette(WallpaperSettings.getPaletteColors()));
        }
    }

    /**
     * Reloads the preferences, and the running renderers rebuild their shapes with them; the
     * shapes keep their states when their count is unchanged.
     */
    public static void reloadSettings() {
        WallpaperSettings.loadPreferences();
        for (StripesWallpaperService.StripesEngine engine : engines) {
            WallpaperRenderer renderer = engine.renderer;
            engine.glView.queueEvent(() -> {
                renderer.saveState();
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, (int) renderer.getWidth(), (int) renderer.getHeight());
            });
        }
    }

    public static void notifySettingsChanged() {
        reloadSettings();
    }

    public static void clearShapeStates() {
        shapeStates.clear();
    }

    public static void saveBackgroundColor(int color) {
        backgroundColor = color;
    }

    public static int getSavedBackgroundColor() {
        return backgroundColor;
    }

    public static void addShapeState(Bundle state) {
        shapeStates.add(state);
    }

    public static int getShapeStateCount() {
        return shapeStates.size();
    }

    public static Bundle getShapeState(int index) {
        return shapeStates.get(index);
    }
}
