/*
 * Preference whose row is a fixed inflated layout: getView ignores convertView, binds no title or
 * summary and needs an Activity context.
 */
package com.obvemex.wallpaper.free.widget;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obvemex.wallpaper.free.R;

public class SocialPreference extends Preference {


	public SocialPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return ((Activity) getContext()).getLayoutInflater().inflate(R.layout.preference_social, null);
    }

}
