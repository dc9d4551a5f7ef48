/*
 * Dagger graph built from ApplicationModule that fills the injected fields of the listed
 * activities, content provider, image view and settings fragment, and hands out the shared
 * AppPreferences directly. The @Singleton scope keeps one instance of each singleton binding per
 * built component, so callers must share a single component instance.
 */
package com.beltevik.lansator.module;

import com.beltevik.lansator.Camera.CameraActivity;
import com.beltevik.lansator.FullScreenActivity;
import com.beltevik.lansator.LansatorContentProvider;
import com.beltevik.lansator.Viewer.LansatorImageView;
import com.beltevik.lansator.feed.FeedFullScreenActivity;
import com.beltevik.lansator.helpers.AppPreferences;
import com.beltevik.lansator.settings.SettingsFragment;

import dagger.Component;

import javax.inject.Singleton;

/**
 * <p/>
 * This component is used to get cached instances that are shared across the rest of the
 * application.
 * <p/>
 */
@Singleton
@Component(modules = ApplicationModule.class)
public interface ApplicationComponent {

  void inject(FullScreenActivity fullScreenActivity);

  void inject(CameraActivity cameraActivity);

  void inject(LansatorContentProvider lansatorContentProvider);

  void inject(LansatorImageView lansatorImageView);

  void inject(FeedFullScreenActivity fullScreenActivity);

  void inject(SettingsFragment fullScreenActivity);

  AppPreferences getPreferences();
}
