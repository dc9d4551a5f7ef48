/*
 * Fills the motionManager and appPreferences fields of a FullScreenActivity from two Provider
 * instances, as Dagger's MembersInjector. create only wraps the constructor. injectMembers sets
 * both fields in one call. The two static inject methods each set one field from a provider passed
 * in directly, with no null check of the activity.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.Viewer.MotionManager;
import com.beltevik.lansator.helpers.AppPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FullScreenActivity_MembersInjector implements MembersInjector<FullScreenActivity> {
  private final Provider<MotionManager> motionManagerProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  public FullScreenActivity_MembersInjector(
      Provider<MotionManager> motionManagerProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails later, inside injectMembers, with a NullPointerException.
    assert motionManagerProvider != null;
    this.motionManagerProvider = motionManagerProvider;
    assert appPreferencesProvider != null;
    this.appPreferencesProvider = appPreferencesProvider;
  }

  public static MembersInjector<FullScreenActivity> create(
      Provider<MotionManager> motionManagerProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    return new FullScreenActivity_MembersInjector(motionManagerProvider, appPreferencesProvider);
  }

  @Override
  public void injectMembers(FullScreenActivity instance) {
    // Rejects a null activity with a clear message before either provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
// Fields are set in this order, so a provider that throws leaves appPreferences unset.
instance.motionManager = motionManagerProvider.get();
    instance.appPreferences = appPreferencesProvider.get();
  }

  public static void injectMotionManager(
      FullScreenActivity instance, Provider<MotionManager> motionManagerProvider) {
    instance.motionManager = motionManagerProvider.get();
  }

  public static void injectAppPreferences(
      FullScreenActivity instance, Provider<AppPreferences> appPreferencesProvider) {
    instance.appPreferences = appPreferencesProvider.get();
  }
}
