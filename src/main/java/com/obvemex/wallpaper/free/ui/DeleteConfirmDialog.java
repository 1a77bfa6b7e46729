/*
 * Asks the user to confirm deleting one stored palette, shown under the given title. Confirming
 * deletes the row with that id from the palette content provider and then notifies observers of
 * that URI. The neutral button only cancels the dialog.
 */
package com.obvemex.wallpaper.free.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvemex.wallpaper.free.R;

public class DeleteConfirmDialog extends DialogFragment {

    /**
     * The id is stored as a string because it is passed straight through as the selection argument
     * of the delete.
     */
    public static DeleteConfirmDialog newInstance(long id, String title) {
        DeleteConfirmDialog frag = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putString("entryid", String.valueOf(id));
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String entryid = getArguments().getString("entryid");
        final String title = getArguments().getString("title");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Add action buttons
        builder.setMessage(R.string.library_delete_dialog)
                .setTitle(title)
                .setPositiveButton(R.string.library_list_delete_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Uri paletteUri = Uri.parse("content://com.obvemex.wallpaper.free.paletteprovider/palettes_v2");
                        String[] args = {entryid};
                        // Removes the row whose _id matches the id; the id string holds no LIKE
                        // wildcard characters, so the pattern matches that id only.
                        getActivity().getContentResolver().delete(paletteUri, "_id LIKE ?", args);
                        // The false argument requests no network sync; observers of the palette
                        // URI, such as the library pages' loaders, are told the data changed.
                        getActivity().getContentResolver().notifyChange(paletteUri, null, false);
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });
        return builder.create();
    }
}
