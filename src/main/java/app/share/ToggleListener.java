/*
 * Callback reporting a toggle's new state as a boolean.
 */
package app.share;

public interface ToggleListener {
    void onToggled(boolean extended);
}
