/*
 * Adapts an IabHelper to the Billing interface for the single product stripespropack.
 * queryInventory starts helper setup, and its callback records whether setup succeeded and then
 * loads the inventory and price. isPremium and getPrice read these later and return false and null
 * until then. purchase starts the helper's purchase flow and reports the outcome to the listener.
 * handleActivityResult passes the hosting activity's results to the helper, and dispose releases
 * it.
 */
package com.obvemex.wallpaper.free.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obvemex.wallpaper.free.QrUtils;
import com.obvemex.wallpaper.free.billing.util.BillingException;
import com.obvemex.wallpaper.free.billing.util.IabHelper;
import com.obvemex.wallpaper.free.billing.util.IabResult;
import com.obvemex.wallpaper.free.billing.util.Inventory;
import com.obvemex.wallpaper.free.billing.util.Purchase;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class PremiumBilling implements Billing {

    private IabHelper helper;
    private Inventory inventory;
    private String price;
    /**
     * Set by the setup callback in queryInventory and read by purchase; false until that callback
     * has run.
     */
    boolean setupSuccessful;

    public PremiumBilling(IabHelper helper) {
        this.helper = Preconditions.checkNotNull(helper, "IabHelper should'nt be null");
    }

    @Override
    public void queryInventory(final PurchaseListener listener) {

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {

                setupSuccessful = result.isSuccess();

                // A BillingException from the inventory query is logged, and the listener still
                // gets the setup result together with not premium.
                try {
                    listener.onInventoryResult(setupSuccessful, checkInventory());
                } catch (BillingException e) {
                    Log.e(getClass().getSimpleName(), "Error when checking IAB inventory", e);
                    listener.onInventoryResult(setupSuccessful, false);
                }
            }
        });
    }

    private boolean checkInventory() throws BillingException {

        ArrayList<String> skusToQuery = Lists.newArrayList(new String[] {"stripespropack"});

        inventory = helper.queryInventory(true, skusToQuery, null);

        price = inventory.getSkuDetails("stripespropack").getPrice();

        return inventory.hasPurchase("stripespropack");
    }

    @Override
    public void dispose() {
        try {
            helper.dispose();
            // The helper is cleared only when dispose succeeds; if an async operation is still
            // running, the exception is logged and the helper is kept.
            helper = null;
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(getClass().getSimpleName(), "Error when closing IabHelper", e);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void purchase(final Activity context, final PurchaseListener listener) {

        if (!setupSuccessful) {
            listener.onPurchaseResult(false, "", "");
        }

        try {
            // The developer payload is ESLWP_ followed by the hash code of the config token, an
            // int that may be negative, giving for example ESLWP_-42.
            helper.launchPurchaseFlow(
                    context,
                    "stripespropack",
                    2201,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(IabResult result, Purchase purchase) {
                            // On success the listener gets the purchased SKU and its payload;
                            // every failure path reports false with empty strings.
                            if (result.isSuccess()) {
                                listener.onPurchaseResult(
                                        result.isSuccess(),
                                        purchase.getSku(),
                                        purchase.getPayload());
                            } else {
                                listener.onPurchaseResult(false, "", "");
                            }
                        }
                    },
                    "ESLWP_" + QrUtils.getConfigToken().hashCode());
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The purchase is reported as failed rather than retried when another helper operation
            // is still in progress.
            Log.e(getClass().getSimpleName(), "Error when purchasing premium pack", e);
            listener.onPurchaseResult(false, "", "");
        }
    }

    @Override
    public boolean isPremium() {
        return inventory != null && inventory.hasPurchase("stripespropack");
    }

    @Override
    public String getPrice() {
        return price;
    }
}
