/*
 * Deletes image files from the app's cache directory, using a FilenameFilter to select them by
 * name.
 */
package com.obvemex.wallpaper.free.util;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class CacheCleaner {

    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles(new ImageFileFilter());
        for (File file : files)
            file.delete();
    }

    static class ImageFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File file, String filename) {
            // Substring match, so a name such as a.png.tmp is deleted too.
            return filename.contains(".png") || filename.contains(".jpg");
        }

    }

}
