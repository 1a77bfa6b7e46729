package com.obvemex.wallpaper.free;

/**
 * Attribute arrays for obtainStyledAttributes, in ascending id order (res/values/attrs.xml
 * declares the app's attributes in this order).
 */
public final class Styleables {

    public static final class PreferenceStyleables {
        /** 0 showValue, 1 minText, 2 maxText, 3 min, 4 max, 5 unit, 6 step, 7 defaultValue. */
        public static final int[] SeekBarPreference = {R.attr.showValue, R.attr.minText,
                R.attr.maxText, R.attr.min, R.attr.max, R.attr.unit, R.attr.step, R.attr.defaultValue};
        /** 0 android:entries, 1 image, 2 imageColor. */
        public static final int[] ImageListPreference = {android.R.attr.entries, R.attr.image,
                R.attr.imageColor};
    }
}
