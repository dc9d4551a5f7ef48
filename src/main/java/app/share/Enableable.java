/*
 * Lets callers ask an object whether it is currently enabled.
 */
package app.share;

public interface Enableable {
    boolean isEnabled();
}
