/*
 * Dagger factory that builds a Billing on each get() by taking an IabHelper from the provider and
 * passing it to BillingModule.createWrapper; the static create() constructs the factory itself.
 */
package com.obvemex.wallpaper.free.billing;

import com.obvemex.wallpaper.free.billing.util.IabHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BillingWrapperFactory implements Factory<Billing> {
  private final BillingModule module;

  private final Provider<IabHelper> helperProvider;

  public BillingWrapperFactory(BillingModule module, Provider<IabHelper> helperProvider) {  
    assert module != null;
    this.module = module;
    assert helperProvider != null;
    this.helperProvider = helperProvider;
  }

  @Override
  public Billing get() {
    // createWrapper returns a new PremiumBilling, so this null check cannot fire here.
    return Preconditions.checkNotNull(module.createWrapper(helperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Billing> create(BillingModule module, Provider<IabHelper> helperProvider) {  
    return new BillingWrapperFactory(module, helperProvider);
  }
}
