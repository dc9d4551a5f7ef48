/*
 * Wraps a single int index in a public, mutable field.
 */
package app.model;

public class IndexHolder {
    public IndexHolder(int index) {
        this.index = index;
    }

    public int index;
}
