package com.beltevik.lansator.module;

import android.content.Context;
import android.hardware.SensorManager;

import com.beltevik.lansator.Viewer.MotionManager;
import com.beltevik.lansator.helpers.AppPreferences;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * <p/>
 * Provides application-level dependencies. An object containing dependencies that need to be
 * explicitly configured (in this case we need this context to configure
 * AppPreferences and MotionManager).
 * <p/>
 */

@Module
public class ApplicationModule {

  /**
   * Read only when a provider first runs, so it must be set before the component first asks for
   * either dependency.
   */
  Context context;

  /**
   * Constructor for the module.
   *
   * @param context The context of the application.
   */
  public ApplicationModule(Context context) {
    this.context = context;
  }

  @Provides @Singleton AppPreferences provideAppPreferences() {
    return new AppPreferences(context);
  }

  @Provides @Singleton MotionManager provideMotionManager() {
    return new MotionManager((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
  }
}
