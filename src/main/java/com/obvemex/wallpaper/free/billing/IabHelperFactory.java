/*
 * Dagger factory that produces an IabHelper on each get() by taking a Context from the provider
 * and calling BillingModule.createHelper, which rebuilds the license key every time.
 */
package com.obvemex.wallpaper.free.billing;

import android.content.Context;

import com.obvemex.wallpaper.free.billing.util.IabHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class IabHelperFactory implements Factory<IabHelper> {
  private final BillingModule module;

  private final Provider<Context> contextProvider;

  public IabHelperFactory(BillingModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public IabHelper get() {
    // createHelper always returns a new IabHelper, so the null check cannot fail; each call also
    // overwrites BillingModule.licenseKey.
    return Preconditions.checkNotNull(module.createHelper(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IabHelper> create(BillingModule module, Provider<Context> contextProvider) {  
    return new IabHelperFactory(module, contextProvider);
  }
}
