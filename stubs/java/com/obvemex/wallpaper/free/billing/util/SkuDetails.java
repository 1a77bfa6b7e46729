// Stand-in for the Play billing service: the details of a listed item.
package com.obvemex.wallpaper.free.billing.util;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
