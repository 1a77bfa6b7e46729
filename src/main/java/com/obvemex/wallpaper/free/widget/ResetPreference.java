/*
 * Confirmation dialog that, when accepted, erases every value in the default shared preferences,
 * tells the app that settings changed and asks the hosting SettingsActivity to refresh.
 */
package com.obvemex.wallpaper.free.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.ui.settings.SettingsActivity;

public class ResetPreference extends DialogPreference {

    public ResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder.setTitle(R.string.preferences_reset_settings_dialog_title));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Runs before the refresh so the screen reloads from the emptied preferences; the
            // context must be a SettingsActivity.
            clearSettings();
            ((SettingsActivity) getContext()).refreshSettings();
        }

    }

    private void clearSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // commit writes synchronously, so the data is gone before notifySettingsChanged runs.
        preferences.edit().clear().commit();
        ObveMexApp.notifySettingsChanged();
    }

}
