/*
 * Dagger injector that fills a LansatorImageView's motionManager field from a provider, either
 * through an instance built by create or through the static injectMotionManager.
 */
package com.beltevik.lansator.Viewer;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for LansatorImageView. Each injection asks the provider again, so the
 * provider's scoping decides whether views share a MotionManager.
 */
public final class LansatorImageView_MembersInjector implements MembersInjector<LansatorImageView> {

  private final Provider<MotionManager> motionManagerProvider;

  public LansatorImageView_MembersInjector(Provider<MotionManager> motionManagerProvider) {
    // The assert runs only when assertions are enabled; otherwise a null provider is stored and
    // fails later, at injection.
    assert motionManagerProvider != null;
    this.motionManagerProvider = motionManagerProvider;
  }

  public static MembersInjector<LansatorImageView> create(
      Provider<MotionManager> motionManagerProvider) {
    return new LansatorImageView_MembersInjector(motionManagerProvider);
  }

  @Override
  public void injectMembers(LansatorImageView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.motionManager = motionManagerProvider.get();
  }

  /**
   * Unlike injectMembers, this does not check instance, so a null instance throws
   * NullPointerException on the field assignment.
   */
  public static void injectMotionManager(LansatorImageView instance,
      Provider<MotionManager> motionManagerProvider) {
    instance.motionManager = motionManagerProvider.get();
  }
}
