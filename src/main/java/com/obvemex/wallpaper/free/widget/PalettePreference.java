/*
 * Preference row whose layout shows a bitmap as the background of a container. onCreateView
 * captures the container and applies any image already set; setBackgroundImage may come before or
 * after that, storing the image, applying it once the container exists and calling notifyChanged
 * so the row is rebound.
 */
package com.obvemex.wallpaper.free.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvemex.wallpaper.free.R;

public class PalettePreference extends Preference {
    private LinearLayout container;
    private BitmapDrawable image;

    public PalettePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.preference_palette, parent, false);
        container = (LinearLayout) view.findViewById(R.id.bg_image);

        updateBackground();

        return view;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (container != null) {
            // Reapplies the stored image on each view request; a null image clears the background
            // here, while updateBackground skips it.
            container.setBackgroundDrawable(image);
        }
        return super.getView(convertView, parent);
    }

    public void setBackgroundImage(BitmapDrawable image) {
        this.image = image;
        updateBackground();
        notifyChanged();
    }

    public void updateBackground() {
        // Does nothing until both an image and a container exist.
        if (image != null && container != null) {
            container.setBackgroundDrawable(image);
        }
    }
}
