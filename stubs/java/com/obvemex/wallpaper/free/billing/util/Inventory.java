// Stand-in for the Play billing service: the queried items with their details; nothing is owned.
package com.obvemex.wallpaper.free.billing.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    Inventory(List<String> skus, String price) {
        for (String sku : skus) {
            skuMap.put(sku, new SkuDetails(price));
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return false;
    }
}
