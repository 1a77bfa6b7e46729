/*
 * Opens social links through ACTION_VIEW intents, taking the URLs from string resources.
 * isPackageInstalled probes the package manager: the Google+ share uses it to pin the intent to
 * that app, and the Twitter share uses it to choose an app link or a web link. Each share method
 * lets ActivityNotFoundException through when nothing can handle the intent.
 */
package com.obvemex.wallpaper.free.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obvemex.wallpaper.free.R;

public class ShareIntents {

    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            // getPackageInfo throws when the package is absent; any exception is taken to mean not
            // installed.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static void shareToFacebook(Activity activity) throws ActivityNotFoundException {
        String facebookUrl = activity.getResources().getString(R.string.fb_link);
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        activity.startActivity(facebookIntent);
    }

    public static void shareToGooglePlus(Activity activity) throws ActivityNotFoundException {
        String gplusUrl = activity.getResources().getString(R.string.gplus_posts_link);
        Intent gplusIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gplusUrl));
        PackageManager pm = activity.getPackageManager();
        // With the package set, only that app may handle the link; otherwise any matching handler,
        // such as a browser, can.
        if (ShareIntents.isPackageInstalled(pm, "com.google.android.apps.plus"))
            gplusIntent.setPackage("com.google.android.apps.plus");
        activity.startActivity(gplusIntent);
    }

    public static void shareToTwitter(Activity activity) throws ActivityNotFoundException {
        PackageManager pm = activity.getPackageManager();
        String twitterUrl;
        // An app link when the Twitter app is present, otherwise a web link.
        if (isPackageInstalled(pm, "com.twitter.android"))
            twitterUrl = activity.getResources().getString(R.string.twitter_app_link);
        else
            twitterUrl = activity.getResources().getString(R.string.twitter_link);
        Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
        activity.startActivity(twitterIntent);
    }

}
