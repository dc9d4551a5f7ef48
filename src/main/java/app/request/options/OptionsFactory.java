/*
 * Implements Factory by returning a new EventQueue on every create call.
 */
package app.request.options;

import app.pool2.Factory;

public final class OptionsFactory implements Factory {

    @Override
    public Object create() {
        return new EventQueue<>();
    }
}
