/*
 * Preference whose bound view shows an image over a solid background color. Both come from the
 * ImageListPreference attributes read once in the constructor.
 */
package com.obvemex.wallpaper.free.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obvemex.wallpaper.free.R;

/**
 * A subclass of android.preference.Preference that provides an option for adding a custom image.
 */
public class CustomPreference extends Preference {

    private int imageRes;
    private int color;

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ImageListPreference);
        // When the image attribute is absent, it falls back to the bg_stripes drawable.
        imageRes = typedArray.getResourceId(R.styleable.ImageListPreference_image, R.drawable.bg_stripes);
        // The default 0 is a fully transparent color, so without the attribute no background color
        // shows.
        color = typedArray.getColor(R.styleable.ImageListPreference_imageColor, 0);
        typedArray.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View v = view.findViewById(R.id.background);
        // The same view id gets both the color and the image, so the layout must make
        // R.id.background an ImageView for the cast below to work.
        v.setBackgroundColor(color);
        ((ImageView) view.findViewById(R.id.background)).setImageResource(imageRes);
    }
}
