package com.obvemex.wallpaper.free.billing;

import com.obvemex.wallpaper.free.billing.util.IabHelper;

/**
 * Each get() call runs createWrapper again with the helper from helperProvider, so it returns a
 * new Billing every time.
 */
public final class BillingWrapperFactory implements a.a.b_2 {
  private final BillingModule module;

  private final b.a.a_2<IabHelper> helperProvider;

  public BillingWrapperFactory(BillingModule module, b.a.a_2<IabHelper> helperProvider) {  
    assert module != null;
    this.module = module;
    assert helperProvider != null;
    this.helperProvider = helperProvider;
  }

  @Override 
  public Object b() {  
    return get();
  }

  public Billing get() {
    // Fails rather than return a null Billing from createWrapper.
    return a.a.c.a(module.createWrapper(helperProvider.b()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static a.a.b_2<Billing> create(BillingModule module, b.a.a_2<IabHelper> helperProvider) {  
    return new BillingWrapperFactory(module, helperProvider);
  }
}
