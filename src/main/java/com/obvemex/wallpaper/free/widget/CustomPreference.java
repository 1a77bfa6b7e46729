package com.obvemex.wallpaper.free.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.Styleables;

/**
 * Preference row showing an image over a background color, both read from the ImageListPreference
 * attributes.
 */
public class CustomPreference extends Preference {
    private int imageResId;
    private int color;

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 1 is the image and index 2 the color. The defaults are bg_stripes and fully
        // transparent.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.PreferenceStyleables.ImageListPreference);
        imageResId = a.getResourceId(1, R.drawable.bg_stripes);
        color = a.getColor(2, 0x00000000);
        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The layout's background view must be an ImageView, because the same view takes both the
        // color and the image.
        View viewGroup = view.findViewById(R.id.background);
        viewGroup.setBackgroundColor(color);

        ((ImageView) view.findViewById(R.id.background)).setImageResource(imageResId);
    }
}
