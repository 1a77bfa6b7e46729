package com.obvemex.wallpaper.free.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvemex.wallpaper.free.R;

/**
 * A subclass of android.preference.Preference that captures user input via a SeekBar.
 **/
public class SeekBarPreference extends Preference {

    SharedPreferences prefs;
    private String minLabel, maxLabel;
    String unit;
    private boolean showValue;
    private int step, minValue, maxValue, defaultValue, value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SeekBarPreference, 0, 0);
        try {
            // The title for the minimum value
            minLabel = typedArray.getString(R.styleable.SeekBarPreference_minText);
            // The title for the maximum value
            maxLabel = typedArray.getString(R.styleable.SeekBarPreference_maxText);
            // True if the chooser should display the current value
            showValue = typedArray.getBoolean(R.styleable.SeekBarPreference_showValue, true);
            // Step value between individual values in the seekbar
            step = typedArray.getInt(R.styleable.SeekBarPreference_step, 1);
            // The minimum value for the seekbar
            minValue = typedArray.getInt(R.styleable.SeekBarPreference_min, 0);
            // The maximum value for the seekbar
            maxValue = typedArray.getInt(R.styleable.SeekBarPreference_max, 100);
            // The unit to append to the value of the seekbar
            unit = typedArray.getString(R.styleable.SeekBarPreference_unit);
            // The value to read if the preference hasn't been set yet
            defaultValue = typedArray.getInt(R.styleable.SeekBarPreference_defaultValue, minValue);
        } finally {
            typedArray.recycle();
        }
        value = prefs.getInt(getKey(), defaultValue);
        if (unit == null) unit = "";
    }

    private int toProgress(int actualValue) {
        return (actualValue - minValue) / step;
    }

    // Propagate enabled status to children
    private void setEnabledRecursive(View view, boolean isEnabled) {
        view.setEnabled(isEnabled);
        // check to make sure we have a group type
        if (!(view instanceof ViewGroup)) return;
        // recursively set children's enabled status
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            setEnabledRecursive(child, isEnabled);
        }
    }

    final int fromProgress(int progressValue) {
        return progressValue * step + minValue;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        this.value = this.prefs.getInt(getKey(), this.defaultValue);
        // Get the preference view
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        View view = inflater.inflate(R.layout.preference_seekbar, null);
        // Populate the labels
        ((TextView) view.findViewById(R.id.title)).setText(getTitle());
        view.findViewById(R.id.summary).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.minText)).setText(minLabel);
        ((TextView) view.findViewById(R.id.maxText)).setText(maxLabel);
        final TextView valueView = ((TextView) view.findViewById(R.id.valueField));
        // Handle showing the current value
        valueView.findViewById(R.id.valueField).setVisibility(showValue ? View.VISIBLE : View.GONE);
        // Set the seek bar and corresponding value label from value retrieved in SharedPreferences
        SeekBar bar = (SeekBar) view.findViewById(R.id.seekbar);
        bar.setMax((this.maxValue - this.minValue) / this.step);
        bar.setProgress(toProgress(this.value));
        bar.setOnSeekBarChangeListener(new SeekBarValueListener(this, valueView));
        if (this.showValue) {
            valueView.setText(fromProgress(bar.getProgress()) + this.unit);
        }
        if (!isEnabled()) {
            setEnabledRecursive(view, false);
        }
        return view;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
    }
}
