/*
 * Holds the Context used for preferences and creates a fresh Navigator on every provideNavigator
 * call.
 */
package app.di;

import android.content.Context;

public class AppModule {

    public Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    public Navigator provideNavigator() {
        return new Navigator();
    }
}
