/*
 * Wraps one int length, set from the constructor argument.
 */
package app.model;

public class LengthHolder {
    public LengthHolder(int value) {
        this.length = value;
    }

    public int length;
}
