/*
 * Creates a new PreferencesManager from the module's Context on each get call. AppComponent wraps
 * it so that callers share one instance, and the module must be non-null by the time get runs.
 */
package app.di;

import app.util.PreferencesManager;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

public final class CacheProvider implements Factory<PreferencesManager> {

    public final AppModule module;

    public CacheProvider(AppModule module) {
        this.module = module;
    }

    @Override
    public PreferencesManager get() {
        PreferencesManager manager = new PreferencesManager(module.context);
        Preconditions.checkNotNull(manager, "Cannot return null from a non-@Nullable @Provides method");
        return manager;
    }
}
