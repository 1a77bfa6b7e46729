/*
 * Fills the billing field of a SettingsActivity from a Provider in the form of a Dagger
 * MembersInjector. create wraps the provider. Each injectMembers call rejects a null target with
 * NullPointerException, calls get on the provider once and assigns the result directly to the
 * package-private field.
 */
package com.obvemex.wallpaper.free.ui.settings;

import com.obvemex.wallpaper.free.billing.Billing;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class SettingsActivityMembersInjector implements MembersInjector<SettingsActivity> {
    private final Provider<Billing> billingProvider;

    public SettingsActivityMembersInjector(Provider<Billing> billingProvider) {
        assert billingProvider != null;
        this.billingProvider = billingProvider;
    }

    public static MembersInjector<SettingsActivity> create(Provider<Billing> billingProvider) {
        return new SettingsActivityMembersInjector(billingProvider);
    }

    @Override
    public void injectMembers(SettingsActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.billing = billingProvider.get();
    }
}
