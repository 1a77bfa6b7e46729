/*
 * Shows a titled message with one OK button. The button has no listener, so pressing it only
 * dismisses the dialog.
 */
package com.obvemex.wallpaper.free.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obvemex.wallpaper.free.R;

/**
 * Thanks the user after the premium pack was bought.
 */
public class SuccessDialog extends DialogFragment {

    public static SuccessDialog newInstance() {
        return new SuccessDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from getActivity, so this is called only while the fragment is attached.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.success_title)
                .setMessage(R.string.success_body)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
