/*
 * Supplies billing objects. createHelper rebuilds a license key from four encoded parts, stores it
 * in the static licenseKey and passes it to a new IabHelper. createWrapper wraps a given helper in
 * a PremiumBilling. Both return a new object on every call.
 */
package com.obvemex.wallpaper.free.billing;

import android.content.Context;

import com.obvemex.wallpaper.free.billing.util.IabHelper;
import com.obvemex.wallpaper.free.util.AppException;
import com.obvemex.wallpaper.free.util.ByteDecoder;
import com.obvemex.wallpaper.free.util.MiscUtils;

import java.io.UnsupportedEncodingException;

public class BillingModule {

    static String licenseKey = "";
    static String appName = "Every Stripe Live Wallpaper";

    public Billing createWrapper(IabHelper helper) {
        return new PremiumBilling(helper);
    }

    public IabHelper createHelper(Context context) {

        // Splitting on spaces gives the four words Every, Stripe, Live and Wallpaper, so part i of
        // license is paired with word i, for example part 0 with Every.
        String[] appNamePart = appName.split(" ");
        String[] license =
                new String[] {"CD8sMDAvNyswHi4HDRkQAk8SQjsEJyA0OAQ5JjMofTcoOzAHNQI5OgQnIDMTKiAXGwAoQQQ9GhMiEQg/Mzw/HzsuDy4CPRQRIEYLAS5XSjJ3RVxHNjdGAhkocAcBMQgcRDIoHRM0BBkqPBoDICooADQEEhJEESFAKEE",
                        "KRcHGSU8AiIBKz0GB0NEWRwVAEc0WF8hZCIWABxQNxsdPV8IJA0gDwEcJjVELgcAZxcDJB0KZiQ+JUg0ajswPigNO0YaBBUHPCdZKCAnCSEePz9WHyI/GUULPjFGITM1YwQ4H0NWAUFCJgYvFiMcBkNUETEZPBoBAh0",
                        "HDBDVhYqB1EUEBstFiseJilbGC89Bx81HCEOMyk5JjE5LUInCkZHUAo7RkoqIAI1OQgjBx4KIVQZXx1SIycOUjtYQzR6Kk9WfgIDBhQmM1AKIC8zHQIUPwoeEgAOJQ5THVoiFiEoMiYkRiYvLj1AJh4qN1FjHQQSdEI",
                        "FCcqHxYuERIrEBYIA0gqMwMqHTAlKDEwMSc"};

        StringBuilder k = new StringBuilder();

        // Rebuild the key from its encoded parts, each combined with one word of appName
        for (int i = 0; i < 4 ; i++) {
            try {
                k.append(new String(MiscUtils.xorBytes(ByteDecoder.decode(license[i].getBytes()), appNamePart[i].getBytes("UTF8"))));
            } catch (AppException | UnsupportedEncodingException e) {
                // A part whose decoding or combining throws is logged and left out, so the loop
                // still finishes and the key is built from the other parts.
                e.printStackTrace();
            }
        }

        licenseKey = k.toString();

        return new IabHelper(context, licenseKey);
    }
}
