/*
 * Runs the wallpaper settings screen. onCreate builds the palette repository and the billing
 * helper, puts a SettingsFragment tagged "settings" into the content area, and starts loader 1,
 * which queries the palette provider for the selected palette id. The loaded cursor goes through
 * onLoadFinished to bindPalette, which fills the shared palette and category fields and pushes
 * title, author, a preview bitmap and the colors to that fragment. onResume restarts the loader so
 * that a palette chosen elsewhere shows up on return. Billing goes through the helper created in
 * onCreate, and purchase results come back through onActivityResult with request code 2201.
 */
package com.obvemex.wallpaper.free;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.obvemex.palette.ColorCodec;
import com.obvemex.wallpaper.free.billing.BillingHelper;
import com.obvemex.wallpaper.free.billing.BillingListener;
import com.obvemex.wallpaper.free.dialog.PremiumDialog;
import com.obvemex.wallpaper.free.dialog.WhatsNewDialog;
import com.obvemex.wallpaper.free.services.GmsRegistry;
import com.obvemex.wallpaper.free.util.ByteCombiner;
import com.obvemex.wallpaper.free.util.ByteEncoder;
import com.obvemex.wallpaper.free.util.CipherException;
import com.obvemex.wallpaper.free.util.PaletteInterpolator;
import com.obvemex.wallpaper.free.util.SocialIntents;
import com.google.android.gms.b.c;
import com.google.android.gms.b.f;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object that has to be cast to
 * Cursor.
 */
public class SettingsActivity extends Activity implements LoaderManager.LoaderCallbacks {

    private BillingHelper billing;
    private ColorCodec palette;
    /**
     * Taken from the "category" column of the loaded row; it stays 0 from onCreate until a row is
     * bound, and the default-palette branch leaves it unchanged.
     */
    private int category;
    private PaletteRepository repository;
    BillingListener listener;
    /**
     * Package-private so other classes in the package can set it; the UI reads it through
     * isPremium.
     */
    boolean premium = false;
    /**
     * Passed once to SettingsFragment.newInstance in onCreate, so changing it later has no effect
     * on the existing fragment.
     */
    boolean showAll = true;

    /**
     * Queries the in-app billing inventory for the pro pack.
     **/
    final void checkPurchases() {
        List<String> skus = new ArrayList();
        skus.add("stripespropack");
        // Requests the same single SKU as queryPurchases; only the flag and the callback object
        // that receives the result differ.
        billing.queryInventoryAsync(true, skus, new BillingSetupCallback(this));
    }

    private boolean isNewVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int last = PreferenceManager.getDefaultSharedPreferences(this).getInt("whatsnew_last", 0);
        int current = pInfo != null ? pInfo.versionCode : -1;
        // The stored default is 0 and a failed lookup gives -1, so both a first run and a lookup
        // failure count as new. Example: stored 0 and current 12 returns true.
        return current != last;
    }

    private boolean shouldShowWhatsNew() {
        final boolean dontShow = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("whatsnew_dontshow", false);
        // True when the version code differs from the stored one, or whenever the don't-show flag
        // is unset.
        return isNewVersion() || !dontShow;
    }

    /**
     * Queries the in-app billing inventory for the pro pack.
     **/
    public void queryPurchases() {
        List<String> skus = new ArrayList();
        skus.add("stripespropack");
        billing.queryInventoryAsync(false, skus, new InventoryCallback(this));
    }

    /**
     * Called when the palette has been loaded; shows it in the settings fragment.
     *
     * @param loader current loader
     * @param cursor values from the palette provider
     */
    public void bindPalette(Loader loader, Cursor cursor) {
        BitmapDrawable preview;
        int[] colors;
        // An empty cursor means the selected id matched no row, so the repository's default
        // palette is used instead.
        if (cursor.moveToFirst()) {
            final String colorString = cursor.getString(cursor.
                    getColumnIndexOrThrow("color_values"));
            this.palette.setColors(ColorCodec.parseColors(colorString));
            colors = this.palette.getColors();
            preview = new BitmapDrawable(getResources(),
                    PaletteInterpolator.createBitmap(colors));
            // Filtering, dither and anti-aliasing are switched off so that the small palette
            // bitmap keeps hard-edged color bands when it is stretched.
            preview.setFilterBitmap(false);
            preview.setDither(false);
            preview.setAntiAlias(false);
            this.palette.setTitle(cursor.
                    getString(cursor.getColumnIndexOrThrow("title")));
            this.palette.setAuthor(cursor.
                    getString(cursor.getColumnIndexOrThrow("author")));
            this.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
        } else {
            // This replaces the palette object itself rather than updating the existing one, and
            // it keeps the previous category.
            this.palette = repository.getDefaultPalette();
            colors = this.palette.getColors();
            preview = new BitmapDrawable(getResources(),
                    PaletteInterpolator.createBitmap(colors));
            preview.setFilterBitmap(false);
            preview.setDither(false);
            preview.setAntiAlias(false);
        }
        // Assumes the fragment added in onCreate under the "settings" tag is present.
        SettingsFragment fragment = ((SettingsFragment) getFragmentManager().
                findFragmentByTag("settings"));
        fragment.showPalette(this.palette.getTitle(), this.palette.getAuthor(), preview);
        fragment.showColors(colors);
    }

    public boolean matchesPayload(String payload) {
        // String concatenation turns the payload into text. startPurchase builds it with the same
        // expression, so a payload returned from a purchase compares equal.
        return payload.equals("" + DeveloperPayloads.getPayload(this));
    }

    /**
     * Start the in-app billing flow.
     **/
    public void startPurchase() {
        // Request code 2201 is what handleActivityResult in onActivityResult receives back for
        // this flow.
        billing.launchPurchaseFlow(this, "stripespropack", 2201, new PurchaseCallback(this),
                "" + DeveloperPayloads.getPayload(this));
    }

    public void refreshSettings() {
        ((SettingsFragment) getFragmentManager().findFragmentByTag("settings")).reload();
    }

    public int getCategory() {
        return category;
    }

    public boolean isPremium() {
        return premium;
    }

    public void showPremiumDialog() {
        PremiumDialog.newInstance().show(getFragmentManager(), "premium");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at every result. Only results it does not
        // consume go on to the framework.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // The catch covers a missing "premium" dialog or a null result intent. In either case
            // the dismissal and the event logging are skipped.
            try {
                PremiumDialog dialog = ((PremiumDialog) getFragmentManager().
                        findFragmentByTag("premium"));
                dialog.dismissAllowingStateLoss();
                ((ObveMexApp) getApplication()).getTracker(TrackerId.APP_TRACKER)
                        .a(new f().a(
                        "Billing").b("Purchase").c("Response code (" +
                        data.getIntExtra("RESPONSE_CODE", -1) + ")").a());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.repository = new PaletteRepository(this);
        this.palette = new ColorCodec();
        this.category = 0;

        GmsRegistry.initialize(this);

        // Assemble the billing key from its encoded parts and the words of the app name
        String productName = getString(R.string.app_name);
        // Each of the four encoded parts is paired with the word at the same index, so the loop
        // reads split[0] through split[3]. The app name must therefore have at least four
        // space-separated words.
        String[] split = productName.split(" ");
        String[] keyEnc = {"", "", "", ""};
        StringBuilder key = new StringBuilder();
        // A part whose decoding or combining throws is printed and left out, and the key is built
        // from the remaining parts.
        for (int i = 0; i < keyEnc.length; i++) {
            try {
                key.append(new String(ByteCombiner.combine(
                        ByteEncoder.decode(keyEnc[i].getBytes()), split[i].getBytes("UTF8"))));
            } catch (CipherException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Setup has to start before any purchase query or flow, because every billing method in
        // this class goes through this helper.
        this.billing = new BillingHelper(this, key.toString());
        billing.startSetup(new ServiceConnectionCallback(this));
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, SettingsFragment.newInstance(showAll), "settings")
                .commit();
        // Loader id 1 must match the id that onResume restarts.
        getLoaderManager().initLoader(1, null, this);
        ((ObveMexApp) getApplication()).getTracker(TrackerId.APP_TRACKER);
        if (shouldShowWhatsNew() && getFragmentManager().findFragmentByTag("whatsnew") == null) {
            WhatsNewDialog.newInstance().show(getFragmentManager(), "whatsnew");
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The selection matches the "_id" column against the selected palette id. bindPalette
        // reads only the first row of the result.
        Uri paletteUri = Uri.parse("content://com.obvemex.wallpaper" +
                ".free.paletteprovider/palettes_v2");
        String[] projection = {"", "", "", ""};
        String[] selectionArgs = {"" + repository.getSelectedPaletteId()};
        return new CursorLoader(this, paletteUri, projection,
                "_id LIKE ?", selectionArgs, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release the in-app billing helper
        if (this.billing != null) {
            // The helper is released here and the field is cleared, so it cannot be used after the
            // activity is destroyed.
            this.billing.dispose();
        }
        this.billing = null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindPalette(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting rather than initializing forces a fresh query, so changes made while the
        // activity was paused are picked up.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        c.a((Context) this).a(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        c.a((Context) this).b(this);
    }

    public void startSocial(View view) {
        String tag = (String) view.getTag();
        // Dispatches on the clicked view's tag, which must be a non-null String. "fb" and
        // "twitter" open those networks, and any other tag opens the remaining one.
        switch (tag) {
            case "fb":
                SocialIntents.openFacebook(this);
                break;
            case "twitter":
                SocialIntents.openTwitter(this);
                break;
            default:
                SocialIntents.openOtherNetwork(this);
        }
    }
}
