/*
 * Preference row with a seek bar that stores an integer in the default shared preferences under
 * its key. Layout attributes set the range, step, unit, end labels and whether the value is shown;
 * the bar works in steps, so its progress runs from 0 to (max − min) / step, and valueToProgress
 * and progressToValue convert between the two. getView builds a new row each time from the stored
 * value, updates the label while dragging and only saves when the drag stops, then notifies the
 * app.
 */
package com.obvemex.wallpaper.free.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.R;

public class SeekBarPreference extends Preference {
    private SharedPreferences prefs;
    private String minText;
    private String maxText;
    private boolean showValue;
    private int step;
    private int max;
    private int min;
    private String unit;
    private int defaultValue;
    /**
     * Last value read from preferences; refreshed in getView.
     */
    private int value;


    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The default falls back to min. step must not be zero, since the conversions divide by it.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, 0, 0);
        try {
            minText = a.getString(R.styleable.SeekBarPreference_minText);
            maxText = a.getString(R.styleable.SeekBarPreference_maxText);
            showValue = a.getBoolean(R.styleable.SeekBarPreference_showValue, true);
            step = a.getInt(R.styleable.SeekBarPreference_step, 1);
            min = a.getInt(R.styleable.SeekBarPreference_min, 0);
            max = a.getInt(R.styleable.SeekBarPreference_max, 100);
            unit = a.getString(R.styleable.SeekBarPreference_unit);
            defaultValue = a.getInt(R.styleable.SeekBarPreference_defaultValue, min);
        } finally {
            a.recycle();
        }

        // Before the first save the key is absent and defaultValue is used.
        value = prefs.getInt(getKey(), defaultValue);

        // An empty unit lets the value label be built by plain concatenation without printing
        // null.
        if (unit == null) {
            unit = "";
        }
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // Re-read so each new row reflects the latest saved value, including after a settings
        // reset.
        value = prefs.getInt(getKey(), defaultValue);

        // A new row is inflated on every call, ignoring convertView, and the context must be an
        // Activity.
        final View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.preference_seekbar, null);

        ((TextView) view.findViewById(R.id.title)).setText(getTitle());
        view.findViewById(R.id.summary).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.minText)).setText(minText);
        ((TextView) view.findViewById(R.id.maxText)).setText(maxText);
        final TextView valueField = (TextView) view.findViewById(R.id.valueField);
        valueField.setVisibility(showValue ? View.VISIBLE : View.GONE);
        SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        // With min 10, max 50 and step 5 the bar has 8 steps; a range not divisible by step drops
        // the remainder, so max 52 still gives 8.
        seekbar.setMax((max - min) / step);
        // A stored value between steps rounds down: 37 becomes progress 5, shown and later saved
        // as 35.
        seekbar.setProgress(valueToProgress(value));
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newValue = progressToValue(seekBar.getProgress());
                // Saved only when the drag ends, and asynchronously via apply; intermediate
                // positions only change the label.
                prefs.edit().putInt(getKey(), newValue).apply();
                ObveMexApp.notifySettingsChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newValue = progressToValue(seekBar.getProgress());
                // Updates the label text even when it is hidden.
                valueField.setText(newValue + unit);
            }
        });

        if (showValue) {
            // Sets the label once before any drag.
            valueField.setText(progressToValue(seekbar.getProgress()) + unit);
        }

        if (!isEnabled()) {
            // A freshly inflated row starts enabled, so only the disabled case needs handling.
            setViewEnabled(view, false);
        }

        return view;
    }

    /**
     * Walks the whole view tree so every child, including the seek bar, takes the state.
     */
    private void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = vg.getChildCount()-1; i >= 0; i--) {
                setViewEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    private int valueToProgress(int value) {
        return (value - min) / step;
    }

    private int progressToValue(int progress) {
        // The inverse of valueToProgress. Progress 5 with min 10 and step 5 gives 10 + 5 × 5 = 35.
        return min + progress * step;
    }
}
