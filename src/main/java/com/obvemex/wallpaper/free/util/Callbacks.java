/*
 * Holds a listener interface for code that hands over a finished palette.
 */
package com.obvemex.wallpaper.free.util;

import com.obvemex.wallpaper.free.model.Palette;

public class Callbacks {

    public interface PaletteListener {
        void onPaletteReady(Palette palette);
    }

}
