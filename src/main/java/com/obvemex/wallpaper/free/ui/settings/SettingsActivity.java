/*
 * Hosts the settings screen and connects its SettingsFragment to billing. onCreate finds the
 * fragment, injects Billing, sets up the toolbar and WallpaperSettings, then asks billing for the
 * inventory. The inventory answer arrives in onInventoryResult, which locks or unlocks preferences
 * in the fragment. A purchase from PremiumDialog goes through billing.purchase; its activity
 * result is offered to billing first, and onPurchaseResult then restores locked defaults or checks
 * the payload and adds the shapes pack. Billing is disposed in onDestroy.
 */
package com.obvemex.wallpaper.free.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.PreviewActivity;
import com.obvemex.wallpaper.free.QrUtils;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.billing.Billing;
import com.obvemex.wallpaper.free.render.WallpaperSettings;
import com.obvemex.wallpaper.free.util.MiscUtils;
import com.obvemex.wallpaper.free.util.ShareIntents;

import javax.inject.Inject;

public class SettingsActivity extends AppCompatActivity implements Billing.PurchaseListener {

    /**
     * Filled by SettingsActivityMembersInjector during onCreate; it is null before the inject
     * call.
     */
    @Inject
    Billing billing;

    //Fragments
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        settingsFragment = (SettingsFragment) getFragmentManager()
                .findFragmentById(R.id.settings_fragment);

        //Dependency injection
        ((ObveMexApp) getApplication()).getComponent().inject(this);

        //Set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WallpaperSettings.init(this);

        // connectBilling needs the injected billing field, and its callback calls into
        // settingsFragment, so both must already be set at this point.
        connectBilling();
        hasVersionChanged();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectBilling();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A true result means billing consumed the result. The dialog under the "premium" tag is
        // then dismissed; if it is absent, the lookup gives null and the resulting
        // NullPointerException is caught and printed.
        if (billing.handleActivityResult(requestCode, resultCode, data)) {
            try {
                PremiumDialog premiumDialog = (PremiumDialog) getFragmentManager()
                        .findFragmentByTag("premium");
                premiumDialog.dismissAllowingStateLoss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else {
            // Results that billing does not claim go to the normal activity handling.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    //<editor-fold desc="Callbacks">

    public boolean isPayloadValid(String payload) {
        // The payload must equal the fixed prefix followed by the decimal hashCode of the config
        // token; a null payload throws NullPointerException.
        return payload.equals("ESLWP_" + QrUtils.getConfigToken().hashCode());
    }

    public void startPurchase() {
        billing.purchase(this, this);
    }

    /**
     * The view's tag selects the target: "fb" and "twitter" each have their own helper and any
     * other tag uses the third one. An untagged view gives null, and a switch on a null String
     * throws NullPointerException.
     */
    public void startSocial(View view) {
        String type = (String) view.getTag();
        switch (type) {
            case "fb":
                ShareIntents.shareToFacebook(this);
                break;
            case "twitter":
                ShareIntents.shareToTwitter(this);
                break;
            default:
                ShareIntents.shareToGooglePlus(this);
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Accessors">
    private boolean hasVersionChanged() {
        // Compares the installed versionCode with the stored "versionCode" preference, which
        // defaults to 0: installed 12 against nothing stored gives true. If the package lookup
        // fails, the current code stays -1.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int currentVersionCode = -1;
        String currentVersionName;
        if (packageInfo != null) {
            currentVersionCode = packageInfo.versionCode;
            currentVersionName = packageInfo.versionName;
        }

        //Retrieve the stored version values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int oldVersionCode = prefs.getInt("versionCode", 0);
        String oldVersionName = prefs.getString("versionName", "0");

        return (currentVersionCode != oldVersionCode);

    }

    @Deprecated
    public boolean isPremiumUnlocked() {
        return billing.isPremium();
    }

    public void showPremiumDialog() {
        //Show the premium purchase dialog
        PremiumDialog dialogFragment = PremiumDialog
                .newInstance(billing.getPrice());
        // The "premium" tag is the one onActivityResult looks up to dismiss this dialog after a
        // purchase.
        dialogFragment.show(getFragmentManager(), "premium");
    }
    //</editor-fold>


    //<editor-fold desc="Public methods">
    public void startPreview(View v) {
        Intent intent = new Intent(this, PreviewActivity.class);
        startActivity(intent);
    }

    public void refreshSettings() {
        settingsFragment.refresh();
    }

    public void connectBilling() {
        // The inventory answer comes back through onInventoryResult, because this activity is
        // passed as the listener.
        billing.queryInventory(this);
    }

    public void disconnectBilling() {
        billing.dispose();
    }

    @Override
    public void onInventoryResult(boolean pack0Unlocked, boolean pack1Unlocked) {
        // pack0Unlocked controls the color preferences and pack1Unlocked the shapes pack; a false
        // flag removes or locks the matching entries in the fragment.
        updateColorOptions(pack0Unlocked);
        updateShapeOptions(pack1Unlocked);
    }

    @Override
    public void onPurchaseResult(boolean success, String packId, String developerPayload) {
        if (!success) {
            // A failed purchase writes default values into the premium-only keys, so no locked
            // choice stays selected.
            settingsFragment.resetLockedDefaults();
        } else {
            if (!isPayloadValid(developerPayload)) {
                MiscUtils.showAlert(this, getString(R.string.purchase_error_header),
                        getString(R.string.purchase_error_body));
            } else {

                // Only "stripespropack" changes the screen. setupPreferences reloads the XML,
                // which restores entries removed earlier, and addShapesPack then adds the model
                // list and drops the buy and redeem entries. Any other valid pack id changes
                // nothing visible.
                if (packId.equals("stripespropack")) {
                    settingsFragment.setupPreferences(); //reload the layout
                    settingsFragment.addShapesPack(); //add the new shapes preferences
                    //Show success dialog
                    SuccessDialog.newInstance().show(getFragmentManager(), "success");
                }

            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Private methods">
    private void updateColorOptions(boolean premium) {
        if (!premium) {
            settingsFragment.removeColorPreferences();
        }
    }

    private void updateShapeOptions(boolean premium) {
        if (premium) {
            settingsFragment.addShapesPack();
        } else {
            // applyLockedState changes the visible preferences, and resetLockedDefaults then
            // overwrites the stored premium-only values.
            settingsFragment.applyLockedState();
            settingsFragment.resetLockedDefaults();
        }
    }
//</editor-fold>


}
