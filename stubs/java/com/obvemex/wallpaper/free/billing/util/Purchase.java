// Stand-in for the Play billing service: a purchase. The stand-in makes none, as it answers unpaid.
package com.obvemex.wallpaper.free.billing.util;

public abstract class Purchase {

    public abstract String getSku();

    public abstract String getPayload();
}
