/*
 * Shows a WallpaperRenderer full screen in an OpenGL ES 2 GLSurfaceView, with its own Scroller
 * that nothing here moves. The renderer and the GL thread start on resume and stop on pause.
 */
package com.obvemex.wallpaper.free;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.Scroller;

import com.obvemex.wallpaper.free.render.WallpaperRenderer;
import com.obvemex.wallpaper.free.render.WallpaperSettings;

/**
 * Shows the wallpaper full screen, running while the screen is shown.
 */
public class PreviewActivity extends Activity {

    GLSurfaceView glView;
    WallpaperRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are initialised before the renderer is built, the same order the wallpaper
        // engine uses.
        WallpaperSettings.init(this);
        renderer = new WallpaperRenderer(this, new Scroller(this));
        glView = new GLSurfaceView(this);
        // GLSurfaceView accepts this call only before setRenderer.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        setContentView(glView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The renderer starts before the GL thread resumes; onPause stops it first as well.
        renderer.start();
        glView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderer.stop();
        glView.onPause();
    }
}
