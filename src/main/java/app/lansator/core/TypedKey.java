/*
 * Generic key whose constructor discards its name; instances hold no state.
 */
package app.lansator.core;

public final class TypedKey<T> {
    public TypedKey(String name) {

    }
}
