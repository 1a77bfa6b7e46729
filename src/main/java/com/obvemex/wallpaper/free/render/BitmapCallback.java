package com.obvemex.wallpaper.free.render;

import android.graphics.Bitmap;

/**
 * Callback receiving a bitmap.
 *
 */
public interface BitmapCallback {

    public void onBitmap(Bitmap bitmap);
}
