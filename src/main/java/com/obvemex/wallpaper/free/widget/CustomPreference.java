/*
 * Preference row whose background view shows an image over a solid color, both read from layout
 * attributes.
 */
package com.obvemex.wallpaper.free.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obvemex.wallpaper.free.R;

public class CustomPreference extends Preference {
    private int imageResId;
    private int color;

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The defaults are bg_stripes and fully transparent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
        imageResId = a.getResourceId(R.styleable.ImageListPreference_image, R.drawable.bg_stripes);
        color = a.getColor(R.styleable.ImageListPreference_imageColor, Color.TRANSPARENT);
        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View background = view.findViewById(R.id.background);
        // The color fills behind the image set on the same view.
        background.setBackgroundColor(color);

        ((ImageView) view.findViewById(R.id.background)).setImageResource(imageResId);
    }
}
