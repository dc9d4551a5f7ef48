/*
 * Dagger members injector that fills CameraActivity's appPreferences field from a Provider and
 * asks the provider for a value on each injection call. The static injectAppPreferences does the
 * same for a given activity but skips the null check.
 */
package com.beltevik.lansator.Camera;

import com.beltevik.lansator.helpers.AppPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CameraActivity_MembersInjector implements MembersInjector<CameraActivity> {
  private final Provider<AppPreferences> appPreferencesProvider;

  public CameraActivity_MembersInjector(
      Provider<AppPreferences> appPreferencesProvider) {
    assert appPreferencesProvider != null;
    this.appPreferencesProvider = appPreferencesProvider;
  }

  public static MembersInjector<CameraActivity> create(
      Provider<AppPreferences> appPreferencesProvider) {
    return new CameraActivity_MembersInjector(appPreferencesProvider);
  }

  @Override
  public void injectMembers(CameraActivity instance) {
    // A null activity is rejected before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.appPreferences = appPreferencesProvider.get();
  }

  public static void injectAppPreferences(
      CameraActivity instance, Provider<AppPreferences> appPreferencesProvider) {
    instance.appPreferences = appPreferencesProvider.get();
  }
}
