/*
 * Factory that produces MotionManager through ApplicationModule.provideMotionManager, throwing
 * NullPointerException instead of returning null.
 */
package com.beltevik.lansator.module;

import com.beltevik.lansator.Viewer.MotionManager;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideMotionManagerFactory implements Factory<MotionManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideMotionManagerFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override public MotionManager get() {
    // Every get() calls into the module again, so a single shared instance depends on the caller
    // caching it.
    MotionManager provided = module.provideMotionManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MotionManager> create(ApplicationModule module) {
    return new ApplicationModule_ProvideMotionManagerFactory(module);
  }
}
