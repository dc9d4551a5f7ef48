/*
 * Message type whose constructor takes a string and keeps no state.
 */
package app.model;

public class Prompt {

    public Prompt(String message) {
    }
}
