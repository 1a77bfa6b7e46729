/*
 * Confirms in a dialog, then clears every wallpaper setting, reloads the application's copy, logs
 * a tracker event and asks the hosting SettingsActivity to reload its fragment. The order matters:
 * preferences are emptied before anything reloads, so each reload sees the defaults.
 */
package com.obvemex.wallpaper.free.view;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.SettingsActivity;
import com.obvemex.wallpaper.free.TrackerId;
import com.google.android.gms.b.f;

/**
 * A subclass of DialogPreference to show a confirmation dialog before resetting the settings
 * for the wallpaper.
 */
public class ResetPreference extends DialogPreference {

    public ResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reset the settings for the wallpaper
     */
    private void resetSettings() {
        // clear() removes every key in the default shared preferences, not only this screen's
        // keys. commit() writes synchronously, so the reload that follows reads the emptied store.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().clear().commit();
        ObveMexApp.reloadSettings();
    }

    @Override
    protected void onDialogClosed(boolean positiveResponse) {
        // Nothing is reset unless the positive button closed the dialog.
        super.onDialogClosed(positiveResponse);
        // If they selected "okay" then reset the settings
        if (positiveResponse) {
            // After the reset, the context is cast to SettingsActivity, so this preference may
            // only be used inside that activity.
            resetSettings();
            ((ObveMexApp) getContext().getApplicationContext()).getTracker(TrackerId.APP_TRACKER)
                    .a(new f().a("Preference action").b("Advanced settings").c("Reset settings").a());
            ((SettingsActivity) getContext()).refreshSettings();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The title is set first and the builder is then handed to the superclass for the rest of
        // the setup.
        super.onPrepareDialogBuilder(builder.setTitle(R.string.preferences_reset_settings_dialog_title));
    }
}
