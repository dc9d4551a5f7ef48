/*
 * Holds one text string, set by the constructor, in a public field.
 */
package app.model;

public class Notice {
    public Notice(String text) {
        this.text = text;
    }

    public String text;
}
