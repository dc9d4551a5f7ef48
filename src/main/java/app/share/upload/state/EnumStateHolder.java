package app.share.upload.state;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Atomic enum state; matches uses identity, which suits enum constants.
 */
class EnumStateHolder<T extends Enum<T>> {

    private final AtomicReference<T> value;

    EnumStateHolder(T state) {
        value = new AtomicReference<>(state);
    }

    T get() {
        return value.get();
    }

    boolean matches(T state) {
        return value.get() == state;
    }

}
