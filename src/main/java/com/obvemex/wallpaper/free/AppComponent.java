package com.obvemex.wallpaper.free;

import android.content.Context;

import com.obvemex.wallpaper.free.billing.BillingModule;
import com.obvemex.wallpaper.free.billing.BillingWrapperFactory;
import com.obvemex.wallpaper.free.billing.IabHelperFactory;
import com.obvemex.wallpaper.free.ui.settings.SettingsActivity;
import com.obvemex.wallpaper.free.ui.settings.SettingsActivityMembersInjector;

import dagger.MembersInjector;
import dagger.internal.InstanceFactory;

/**
 * The application's component, wired by hand from the dagger factories: the application context
 * gives the IabHelper, which gives the Billing injected into SettingsActivity.
 */
public class AppComponent {

    private final MembersInjector<SettingsActivity> settingsActivityMembersInjector;

    public AppComponent(Context appContext) {
        BillingModule billingModule = new BillingModule();
        settingsActivityMembersInjector = SettingsActivityMembersInjector.create(
                BillingWrapperFactory.create(billingModule,
                        IabHelperFactory.create(billingModule, InstanceFactory.create(appContext))));
    }

    public void inject(SettingsActivity activity) {
        settingsActivityMembersInjector.injectMembers(activity);
    }
}
