package app.di;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

public final class FactoryProvider implements Factory<Navigator> {

    public final AppModule module;

    public FactoryProvider(AppModule module) {
        this.module = module;
    }

    @Override
    public Navigator get() {
        // As shown, provideNavigator always returns a new object, so this check never fails.
        Navigator navigator = module.provideNavigator();
        Preconditions.checkNotNull(navigator, "Cannot return null from a non-@Nullable @Provides method");
        return navigator;
    }
}
