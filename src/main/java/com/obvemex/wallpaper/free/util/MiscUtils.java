/*
 * Static helpers for showing a cancelable alert, XOR-ing bytes against a repeating key, and
 * reporting which installer package installed the app.
 */
package com.obvemex.wallpaper.free.util;

import android.app.AlertDialog;
import android.content.Context;

public class MiscUtils {

    public static void showAlert(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The output has data's length and the key index wraps; 5 data bytes with a 2-byte key use
     * key[0], key[1], key[0], key[1], key[0], and applying the same key twice returns the input.
     */
    public static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] bytes = new byte[data.length];
        int j = 0;

        if (key.length == 0)
            throw new IllegalArgumentException("empty security key");

        for (int i=0; i<data.length; i++) {
            bytes[i] = (byte)(data[i] ^ key[j]);
            if (++j >= key.length)
                j = 0;
        }

        return bytes;
    }

    public static String getInstallerPackage(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(
                context.getPackageName());
        // Null means no installer was recorded, so a placeholder is returned and callers never get
        // null.
        if (installer == null)
            installer = "(not set)";
        return installer;
    }

    public static boolean isFromPlayStore(Context context) {
        return getInstallerPackage(context).equals("com.android.vending");
    }

}
