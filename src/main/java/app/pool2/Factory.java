/*
 * Makes a new instance when a CreatingPool's backing pool is empty.
 */
package app.pool2;

public interface Factory<T> {
    T create();
}
