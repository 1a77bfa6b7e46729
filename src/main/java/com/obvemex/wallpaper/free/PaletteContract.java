package com.obvemex.wallpaper.free;

/**
 * Names of the palettes_v2 table that the palette screens read.
 */
public final class PaletteContract {

    public interface PaletteColumns {
        String[] COLUMNS = {"_id", "paletteid", "title", "author", "color_values", "category",
                "description", "url", "favourite"};
    }
}
