/*
 * Dagger members injector that fills FeedFullScreenActivity.appPreferences from the provider given
 * at construction. injectMembers rejects a null activity with NullPointerException, while the
 * static injectAppPreferences makes the same assignment with a provider passed per call and no
 * null check.
 */
package com.beltevik.lansator.feed;

import com.beltevik.lansator.helpers.AppPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FeedFullScreenActivity_MembersInjector
    implements MembersInjector<FeedFullScreenActivity> {
  private final Provider<AppPreferences> appPreferencesProvider;

  public FeedFullScreenActivity_MembersInjector(
      Provider<AppPreferences> appPreferencesProvider) {
    assert appPreferencesProvider != null;
    this.appPreferencesProvider = appPreferencesProvider;
  }

  public static MembersInjector<FeedFullScreenActivity> create(
      Provider<AppPreferences> appPreferencesProvider) {
    return new FeedFullScreenActivity_MembersInjector(appPreferencesProvider);
  }

  @Override
  public void injectMembers(FeedFullScreenActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection calls get() again; whether that yields a shared instance depends on the
    // provider's binding.
    instance.appPreferences = appPreferencesProvider.get();
  }

  public static void injectAppPreferences(
      FeedFullScreenActivity instance, Provider<AppPreferences> appPreferencesProvider) {
    instance.appPreferences = appPreferencesProvider.get();
  }
}
