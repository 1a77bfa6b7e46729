package com.obvemex.wallpaper.free.billing;

import android.content.Context;

import com.obvemex.wallpaper.free.billing.util.IabHelper;

/**
 * Each get() call runs createHelper again, which rebuilds the key and creates a new IabHelper for
 * the supplied Context.
 */
public final class IabHelperFactory implements a.a.b_2 {
  private final BillingModule module;

  private final b.a.a_2<Context> contextProvider;

  public IabHelperFactory(BillingModule module, b.a.a_2<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override 
  public Object b() {  
    return get();
  }

  public IabHelper get() {
    // Fails rather than return a null IabHelper.
    return a.a.c.a(module.createHelper(contextProvider.b()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static a.a.b_2<IabHelper> create(BillingModule module, b.a.a_2<Context> contextProvider) {  
    return new IabHelperFactory(module, contextProvider);
  }
}
