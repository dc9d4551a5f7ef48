/*
 * Wraps an enum state in an AtomicReference; get reads it, matches compares by identity, and
 * changes go through the public value.
 */
package app.share.upload.state;

import java.util.concurrent.atomic.AtomicReference;

public class EnumStateHolder<T extends Enum<T>> {

    public final AtomicReference<T> value;

    public EnumStateHolder(T state) {
        value = new AtomicReference<>(state);
    }

    public T get() {
        return value.get();
    }

    public boolean matches(T state) {
        return value.get() == state;
    }

}
