/*
 * Factory that produces AppPreferences by delegating to ApplicationModule.provideAppPreferences
 * and throwing NullPointerException instead of returning null.
 */
package com.beltevik.lansator.module;

import com.beltevik.lansator.helpers.AppPreferences;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideAppPreferencesFactory implements Factory<AppPreferences> {
    private final ApplicationModule module;

    public ApplicationModule_ProvideAppPreferencesFactory(ApplicationModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public AppPreferences get() {
        // Each call runs the module method afresh; reusing one instance for the @Singleton binding
        // has to come from whatever wraps this factory.
        AppPreferences provided = module.provideAppPreferences();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        } else {
            return provided;
        }
    }

    public static Factory<AppPreferences> create(ApplicationModule module) {
        return new ApplicationModule_ProvideAppPreferencesFactory(module);
    }
}
