/*
 * Serves the live wallpaper. Each engine owns a WallpaperRenderer, a GLSurfaceView subclass whose
 * getHolder returns the engine's surface holder, and a Scroller driven by launcher offsets. An
 * engine joins ObveMexApp.engines on creation and leaves it on destruction, so palette and setting
 * changes can be queued onto its GL thread. Visibility starts and pauses both the renderer and the
 * GL thread. A double tap reshuffles the shapes when the "doubletap" preference is on.
 */
package com.obvemex.wallpaper.free;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Scroller;

import com.obvemex.wallpaper.free.render.WallpaperRenderer;
import com.obvemex.wallpaper.free.render.WallpaperSettings;

/**
 * The live wallpaper: each engine draws a WallpaperRenderer with a GLSurfaceView on the engine's
 * surface.
 */
public class StripesWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new StripesEngine();
    }

    class StripesEngine extends Engine {

        WallpaperRenderer renderer;
        EngineGLSurfaceView glView;
        private final Scroller scroller = new Scroller(StripesWallpaperService.this);
        private GestureDetector gestureDetector;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Settings are loaded before the renderer that reads them is built.
            WallpaperSettings.init(StripesWallpaperService.this);
            renderer = new WallpaperRenderer(StripesWallpaperService.this, scroller);
            glView = new EngineGLSurfaceView();
            // Must come before setRenderer, because GLSurfaceView rejects it afterwards.
            glView.setEGLContextClientVersion(2);
            // Keeps the shapes when the wallpaper is hidden and shown again.
            glView.setPreserveEGLContextOnPause(true);
            glView.setRenderer(renderer);
            gestureDetector = new GestureDetector(StripesWallpaperService.this,
                    new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (WallpaperSettings.getPrefs(StripesWallpaperService.this).getBoolean("doubletap", false)) {
                        // queueEvent runs reshuffle on the GL thread, where the renderer draws.
                        // The tap is consumed even when the preference is off.
                        glView.queueEvent(renderer::reshuffle);
                    }
                    return true;
                }
            });
            // Without this, the engine gets no onTouchEvent calls, so the gesture detector never
            // sees a double tap.
            setTouchEventsEnabled(true);
            // Added last, once renderer and glView are both set, because ObveMexApp reads both
            // fields from each listed engine.
            ObveMexApp.engines.add(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                renderer.start();
                glView.onResume();
            } else {
                renderer.stop();
                glView.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // The scroller travels in pixels of the view, so the renderer's shift per frame is the
            // offset's change in screen widths.
            int x = Math.round(xOffset * renderer.getWidth());
            // Scrolls from the current position, so a new offset during a scroll carries on from
            // there. For example, xOffset 0.5 on a width of 1080 gives x = 540; from a current x
            // of 0, that is a scroll of 540.
            scroller.startScroll(scroller.getCurrX(), 0, x - scroller.getCurrX(), 0);
            WallpaperSettings.setCameraOffset(xOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
        }

        @Override
        public void onDestroy() {
            // Removed first, so no later palette or settings change queues work on a GL thread
            // that is ending.
            ObveMexApp.engines.remove(this);
            glView.onDestroy();
            renderer.saveState();
            super.onDestroy();
        }

        /**
         * A GLSurfaceView drawing on the engine's surface.
         */
        class EngineGLSurfaceView extends GLSurfaceView {

            EngineGLSurfaceView() {
                super(StripesWallpaperService.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView draws on whatever getHolder returns. Returning the engine's holder
                // puts the GL output on the wallpaper surface, since this view is never attached
                // to a window.
                return getSurfaceHolder();
            }

            /**
             * Ends the GL thread.
             */
            void onDestroy() {
                // The view is never attached, so the detach callback that shuts down
                // GLSurfaceView's GL thread is called here directly.
                super.onDetachedFromWindow();
            }
        }
    }
}
