/*
 * Builds the app's shared objects from the AppModule held by its Builder. The constructor reads
 * that module and hands it to two providers, one making a PreferencesManager and one making a
 * Navigator. The Builder's module must be set before construction, because both providers keep it
 * and read it again on each later get call.
 */
package app.di;

import app.util.PreferencesManager;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class AppComponent implements Accessor {

    public Provider<PreferencesManager> preferencesProvider;

    public Provider<Navigator> navigatorProvider;

    public AppComponent(Builder builder) {
        // each provider is wrapped so its instance is created once and then reused
        this.preferencesProvider = DoubleCheck.provider(new CacheProvider(Builder.getModule(builder)));
        this.navigatorProvider = DoubleCheck.provider(new FactoryProvider(Builder.getModule(builder)));
    }

    public PreferencesManager getPreferencesManager() {
        return preferencesProvider.get();
    }

    public static final class Builder {
        public AppModule module;

        public Builder() {
        }

        public static AppModule getModule(Builder builder) {
            return builder.module;
        }
    }
}
