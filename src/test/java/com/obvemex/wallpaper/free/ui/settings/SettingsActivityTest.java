/*
 * Robolectric tests for SettingsActivity and its SettingsFragment. They cover preference summaries
 * and enable rules, the pattern and premium dialogs, and the purchase flow with a stub billing
 * helper that always reports payment. They also cover the reset dialogs and the share, rate and
 * social intents. setUp clears the static state in WallpaperSettings and starts a fresh activity.
 * The helpers click preferences through their listeners, look up dialog fragments by tag, and
 * flush fragment transactions and the main looper so that the results show up in the preferences
 * and in WallpaperSettings.
 */
package com.obvemex.wallpaper.free.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obvemex.wallpaper.free.PaletteDatabaseHelper;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.billing.PremiumBilling;
import com.obvemex.wallpaper.free.billing.util.IabHelper;
import com.obvemex.wallpaper.free.billing.util.Purchase;
import com.obvemex.wallpaper.free.render.WallpaperSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * These fields are reassigned by start(), which shareAndRateIntents calls again after
     * destroying the first activity.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;
    private SharedPreferences prefs;

    /** Test-side billing helper that answers paid, with the given payload or the one sent. */
    static class PaidHelper extends IabHelper {
        /**
         * When null, the purchase echoes the payload that the activity sent, so its check passes;
         * any other value replaces it.
         */
        final String payload;

        PaidHelper(Activity activity, String payload) {
            super(activity, "");
            this.payload = payload;
        }

        @Override
        public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                       OnIabPurchaseFinishedListener listener, final String extraData) {
            // Calls the listener at once with response 0 and a purchase for the premium SKU, so
            // the whole flow completes inside the price-button click.
            listener.onPurchaseFinished(new com.obvemex.wallpaper.free.billing.util.IabResult(0, "OK"),
                    new Purchase() {
                        public String getSku() { return "stripespropack"; }
                        public String getPayload() { return payload != null ? payload : extraData; }
                    });
        }
    }

    @Before
    public void setUp() {
        // WallpaperSettings keeps the process-wide prefs and palette manager; each test has a new app.
        ReflectionHelpers.setStaticField(WallpaperSettings.class, "prefs", null);
        ReflectionHelpers.setStaticField(WallpaperSettings.class, "paletteManager", null);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // The fragment is looked up by its layout id; every pref lookup goes through it.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private void idle() {
        // Pending fragment transactions run first so that dialog fragments are attached, then the
        // looper is drained for posted work.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Preference preference) {
        // Invokes the click listener directly and then idles, so any dialog it shows can be found
        // by tag.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private DialogFragment dialog(String tag) {
        // Returns null when no fragment has that tag; the tests use this to assert that a dialog
        // never appeared.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the premium dialog from the buy entry and presses its price button. */
    private Button buy() {
        click(pref("buy_p0"));
        Button price = (Button) dialog("premium").getView().findViewById(R.id.price_button);
        price.performClick();
        idle();
        // Returns the button so a caller can read its price label.
        return price;
    }

    private void pressPositive(Preference dialogPreference) {
        // The no-argument onClick of a dialog preference shows its AlertDialog, which is then
        // taken as the latest one and confirmed.
        ReflectionHelpers.callInstanceMethod(dialogPreference, "onClick");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void seekBarValueIsStoredAndReadByTheWallpaper() {
        // angle: min 0, step 5, max 180 -> 36 steps; progress 7 stores 35.
        View row = pref("angle").getView(null, new ListView(activity));
        SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekbar);
        assertEquals(36, seekBar.getMax());
        seekBar.setProgress(7);
        // setProgress alone does not fire the stop-tracking callback, so it is called by hand; 7
        // steps of 5 store 35.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ((ListPreference) pref("surprise_interval")).setValue("3");
        // Both the stored preferences and WallpaperSettings are checked after pause.
        controller.pause();
        assertEquals(35, prefs.getInt("angle", 0));
        assertEquals(35f, WallpaperSettings.getAngle(), 0f);
        assertEquals(3, WallpaperSettings.getSurpriseInterval());
    }

    @Test
    public void showsCurrentPalette() {
        // The palette title is filled in asynchronously. The loop waits until it is no longer the
        // placeholder "Palette", for at most 500 rounds of idling plus a 20 ms sleep.
        for (int i = 0; i < 500 && "Palette".equals(pref("pref_palette").getTitle().toString()); i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Opens the same palette_db at version 2 and reads row 1 directly to get the expected
        // title and author.
        android.database.Cursor c = new PaletteDatabaseHelper(activity, "palette_db", null, 2).getReadableDatabase()
                .rawQuery("SELECT title, author FROM palettes_v2 WHERE _id = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals(c.getString(0), pref("pref_palette").getTitle().toString());
        assertEquals(c.getString(1), pref("pref_palette").getSummary().toString());
        View row = pref("pref_palette").getView(null, new ListView(activity));
        // The palette row shows its colours as a bitmap background.
        assertTrue(row.findViewById(R.id.bg_image).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void premiumIsLockedAtStartAndUnpaidPurchaseRestoresDefaults() {
        // Before any purchase, the pattern entry shows the unlock text, the texture screen is
        // disabled, and two premium entries are absent.
        assertEquals(activity.getString(R.string.p0_unlock), pref("pattern_pref").getSummary());
        assertFalse(pref("texture_screen").isEnabled());
        assertNull(pref("mov_distance"));
        assertNull(pref("model_p0"));
        // Stores premium-only values first, so the test can see that a purchase that is not paid
        // resets them.
        prefs.edit().putInt("texture_pref", 5).putString("model_p0", "3")
                .putString("shade_sec_color", "2").putInt("shade_strength", 3).commit();

        // With the default billing, the dialog shows the price "$1.99". Nothing is paid, and
        // afterwards the premium values are back to their defaults: 0, "0", "0" and 11.
        assertEquals("$1.99", buy().getText().toString());

        assertEquals(0, prefs.getInt("texture_pref", -1));
        assertEquals("0", prefs.getString("model_p0", null));
        assertEquals("0", prefs.getString("shade_sec_color", null));
        assertEquals(11, prefs.getInt("shade_strength", -1));
        assertNull(pref("model_p0"));
    }

    @Test
    public void paidPurchaseAddsShapesPackAndEnableRulesFollowSettings() {
        // Replaces the billing with the paid helper before connecting, so the next purchase
        // succeeds with the payload that was sent.
        activity.billing = new PremiumBilling(new PaidHelper(activity, null));
        activity.connectBilling();
        buy();
        assertNotNull(dialog("success"));
        // After a purchase, the buy entry is removed and the model list offers five shapes.
        assertNull(pref("buy_p0"));
        ListPreference model = (ListPreference) pref("model_p0");
        assertEquals(5, model.getEntries().length);

        // mov_distance only for models 3 and 4; angle only while rotation is 0.
        model.setValue("3");
        assertTrue(pref("mov_distance").isEnabled());
        model.setValue("2");
        assertFalse(pref("mov_distance").isEnabled());
        // A committed preference change alone is enough to update the enable state, with no click
        // on the preference.
        prefs.edit().putInt("speed_rotation", 4).commit();
        assertFalse(pref("angle").isEnabled());

        // random_path_angle with surprise or double tap.
        assertFalse(pref("random_path_angle").isEnabled());
        prefs.edit().putBoolean("doubletap", true).commit();
        assertTrue(pref("random_path_angle").isEnabled());
        // Turning double tap on also shows the surprise toast.
        assertEquals(activity.getString(R.string.surprise_toast), ShadowToast.getTextOfLatestToast());
        prefs.edit().putBoolean("doubletap", false).putBoolean("surprise", true).commit();
        assertTrue(pref("random_path_angle").isEnabled());
    }

    @Test
    public void badPayloadShowsPurchaseErrorAndUnlocksNothing() {
        // The returned payload differs from the one sent, so the purchase is rejected: no success
        // dialog, no model entry, and the purchase error dialog is shown instead.
        activity.billing = new PremiumBilling(new PaidHelper(activity, "ESLWP_forged"));
        activity.connectBilling();
        buy();
        assertNull(dialog("success"));
        assertNull(pref("model_p0"));
        assertEquals(activity.getString(R.string.purchase_error_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void surpriseIntervalSummaryShowsTheChosenEntry() {
        ListPreference interval = (ListPreference) pref("surprise_interval");
        assertEquals("Every day", interval.getSummary().toString());
        // Calling the change listener alone both updates the summary to the chosen entry's text
        // and stores "3".
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3");
        assertEquals("Every week", interval.getSummary().toString());
        assertEquals("3", prefs.getString("surprise_interval", null));
    }

    @Test
    public void lockedPatternPickStoresFlatAndOffersPremium() {
        click(pref("pattern_pref"));
        ListView list = (ListView) dialog("pattern").getView().findViewById(R.id.listview);
        // While locked, item 5 of the pattern list shows a padlock.
        assertEquals(View.VISIBLE, list.getAdapter().getView(5, null, list).findViewById(R.id.padlock).getVisibility());
        prefs.edit().putInt("texture_pref", 3).commit();
        // Picking the locked item stores 0 in place of the earlier 3 and opens the premium dialog.
        list.performItemClick(null, 5, 5);
        idle();
        assertEquals(0, prefs.getInt("texture_pref", -1));
        assertNotNull(dialog("premium"));
    }

    @Test
    public void resetSettingsClearsStoredValues() {
        prefs.edit().putInt("quantity", 40).commit();
        pressPositive(pref("reset_settings"));
        assertFalse(prefs.contains("quantity"));
        // After the reset and a pause, WallpaperSettings falls back to its default quantity of 26.
        controller.pause();
        assertEquals(26, WallpaperSettings.getQuantity());
    }

    @Test
    public void resetDatabaseRemovesOwnPalettes() {
        PaletteDatabaseHelper helper = new PaletteDatabaseHelper(activity, "palette_db", null, 2);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Inserts a palette in category 3, the category the other tests save their own palettes
        // in.
        db.execSQL("INSERT INTO palettes_v2 (title, author, color_values, category) VALUES ('Mine', 'Me', '-1,-16777216', '3')");
        pressPositive(pref("reset_database"));
        // Confirming the reset leaves no category-3 rows.
        assertEquals(0, helper.getReadableDatabase().rawQuery("SELECT * FROM palettes_v2 WHERE category = '3'", null).getCount());
    }

    @Test
    public void shareAndRateIntents() {
        Intent share = pref("pref_social_share").getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the store link followed by the app's package name.
        assertEquals(activity.getString(R.string.play_link) + activity.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Not installed from the Play Store: no rate entry.
        assertNull(pref("pref_rate"));

        // The rate entry is chosen when the settings are built, so the activity is torn down and
        // started again after the installer is set to the Play Store.
        controller.pause().stop().destroy();
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        start();
        assertEquals("market://details?id=" + activity.getPackageName(),
                pref("pref_rate").getIntent().getDataString());
    }

    @Test
    public void socialLinksOpenByTag() {
        View social = pref("pref_social").getView(null, new ListView(activity));
        String[] tags = {"fb", "twitter", "another"};
        int[] links = {R.string.fb_link, R.string.twitter_link, R.string.gplus_posts_link};
        for (int i = 0; i < tags.length; i++) {
            social.findViewWithTag(tags[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks the intent
            // started by its own click.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(activity.getString(links[i]), opened.getDataString());
        }
    }
}
