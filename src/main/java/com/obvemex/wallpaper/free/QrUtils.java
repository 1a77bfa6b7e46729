package com.obvemex.wallpaper.free;

import android.app.DialogFragment;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared helpers: the purchase payload token, reading raw resources and streams, the creator's
 * author name, and the callbacks of the creator's dialogs.
 */
public class QrUtils {

    /**
     * Called when a dialog has stored its input.
     */
    public interface DialogCallback {
        void onDialogReady(DialogFragment dialog);
    }

    /**
     * Called with the hex code the user typed.
     */
    public interface CodeReadCallback {
        void onCodeRead(String hex);
    }

    /**
     * The token behind the purchase payload, the same when it is sent and when it is checked.
     */
    public static String getConfigToken() {
        return "stripes-config-v1";
    }

    public static String readRawResource(Context context, int resId) {
        try (InputStream stream = context.getResources().openRawResource(resId)) {
            return readStream(stream);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read raw resource " + resId, e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text. The caller closes it.
     */
    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * The author stored by the creator's details dialog, else the default author.
     */
    public static String getCreatorAuthor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("creator_author",
                context.getString(R.string.creator_default_author));
    }
}
