/*
 * Dagger members injector that sets SettingsFragment's preferences and motionManager fields from
 * two providers. injectMembers rejects a null fragment and then sets both fields. The static
 * inject methods set one field each without a null check. The constructor asserts run only when
 * Java assertions are enabled.
 */
package com.beltevik.lansator.settings;

import com.beltevik.lansator.Viewer.MotionManager;
import com.beltevik.lansator.helpers.AppPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  private final Provider<AppPreferences> preferencesProvider;
  private final Provider<MotionManager> motionManagerProvider;

  public SettingsFragment_MembersInjector(
      Provider<AppPreferences> preferencesProvider,
      Provider<MotionManager> motionManagerProvider) {
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert motionManagerProvider != null;
    this.motionManagerProvider = motionManagerProvider;
  }

  /**
   * Factory method equivalent to calling the constructor.
   */
  public static MembersInjector<SettingsFragment> create(
      Provider<AppPreferences> preferencesProvider,
      Provider<MotionManager> motionManagerProvider) {
    return new SettingsFragment_MembersInjector(preferencesProvider, motionManagerProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    // The null check runs before either field is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called on every injection, so whether each fragment receives a shared or a fresh
    // instance depends on how the providers are bound.
    instance.preferences = preferencesProvider.get();
    instance.motionManager = motionManagerProvider.get();
  }

  public static void injectPreferences(
      SettingsFragment instance, Provider<AppPreferences> preferencesProvider) {
    instance.preferences = preferencesProvider.get();
  }

  public static void injectMotionManager(
      SettingsFragment instance, Provider<MotionManager> motionManagerProvider) {
    instance.motionManager = motionManagerProvider.get();
  }
}
