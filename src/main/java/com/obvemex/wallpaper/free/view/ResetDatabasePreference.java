/*
 * Asks for confirmation in a dialog and, only when the user accepts, resets the palette database
 * through a newly created helper and logs a tracker event. The dialog title is set on the builder
 * before the framework finishes preparing it.
 */
package com.obvemex.wallpaper.free.view;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.PaletteDatabaseHelper;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.TrackerId;
import com.google.android.gms.b.f;

/**
 * A subclass of DialogPreference to show a confirmation dialog before resetting the palette
 * database.
 */
public class ResetDatabasePreference extends DialogPreference {

    public ResetDatabasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResponse) {
        super.onDialogClosed(positiveResponse);
        // If they selected "okay" then proceed with resetting the database
        if (positiveResponse) {
            // A new helper is built for each reset, with database name "palette_db" and version 2,
            // and resetDatabase does the work.
            PaletteDatabaseHelper dbHelper = new PaletteDatabaseHelper(getContext(),
                    "palette_db", null, 2);
            dbHelper.resetDatabase();

            ((ObveMexApp) getContext().getApplicationContext()).getTracker(TrackerId.APP_TRACKER)
                    .a(new f().a("Preference action").b("Advanced settings").c("Reset database").a());
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The title is set first and the builder is then handed to the superclass for the rest of
        // the setup.
        super.onPrepareDialogBuilder(builder.setTitle(R.string.preferences_reset_database_dialog_title));
    }
}
