/*
 * Preference whose whole row is the inflated social-links layout, and its context must be an
 * Activity.
 */
package com.obvemex.wallpaper.free.view;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvemex.wallpaper.free.R;

/**
 * A subclass of Preference that shows links for social networking.
 */
public class SocialPreference extends Preference {

    public SocialPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        // Inflates with a null parent and ignores convertView, so each call builds a fresh view.
        return inflater.inflate(R.layout.preference_social, null);
    }
}
