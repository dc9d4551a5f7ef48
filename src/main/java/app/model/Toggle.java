/*
 * Holds a text label and a boolean state, both public and mutable.
 */
package app.model;

public class Toggle {
    public Toggle(int row, String text, boolean state) {
        this.text = text;
        this.state = state;
    }

    public String text;
    public boolean state;
}
