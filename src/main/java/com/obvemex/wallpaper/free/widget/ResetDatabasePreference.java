/*
 * Confirmation dialog that, when accepted, resets the palette database.
 */
package com.obvemex.wallpaper.free.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.obvemex.wallpaper.free.PaletteDatabaseHelper;
import com.obvemex.wallpaper.free.R;

public class ResetDatabasePreference extends DialogPreference {

    public ResetDatabasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder.setTitle(R.string.preferences_reset_database_dialog_title));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Opens the helper on the database named palette_db at version 2 and asks it to reset;
            // a negative or dismissed dialog leaves it untouched.
            PaletteDatabaseHelper dbHelper = new PaletteDatabaseHelper(getContext(), "palette_db", null, 2);
            dbHelper.resetDatabase();
        }

    }

}
