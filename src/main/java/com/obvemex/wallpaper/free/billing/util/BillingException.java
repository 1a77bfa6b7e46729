package com.obvemex.wallpaper.free.billing.util;

/**
 * Used to encapsulate the various exceptions thrown for failures during in-app billing operations.
 */
public class BillingException extends Exception {
    /**
     * Holds the billing result. The exception message is taken from it.
     */
    IabResult result;

    public BillingException(IabResult r) {
        // Every constructor passes through the two-argument form, so result is always set. cause
        // may be null.
        this(r, null);
    }
    public BillingException(int response, String message) {
        this(new IabResult(response, message));
    }
    public BillingException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public BillingException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
