/*
 * Plain holder of four strings: key, value, type and source.
 */
package app.model2;

public class StringBundle {
    public String key, value, type, source;

    public StringBundle() {
    }
}
