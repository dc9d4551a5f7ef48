/*
 * Wraps one int code in a public, mutable field.
 */
package app.model;

public class CodeHolder {

    public int code;

    public CodeHolder(int code) {
        this.code = code;
    }
}
