/*
 * Declares the in-app billing contract: load inventory and premium status, launch a purchase, pass
 * on activity results and release the helper, with outcomes sent back through PurchaseListener
 * callbacks.
 */
package com.obvemex.wallpaper.free.billing;

import android.app.Activity;
import android.content.Intent;

public interface Billing {

    interface PurchaseListener {

        void onPurchaseResult(boolean result, String sku, String payload);

        void onInventoryResult(boolean setupResult, boolean isPremium);
    }

    void queryInventory(final PurchaseListener listener);

    void dispose();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void purchase(final Activity context, final PurchaseListener listener);

    boolean isPremium();

    String getPrice();
}
