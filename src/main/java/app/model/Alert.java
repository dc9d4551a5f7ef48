/*
 * Message type whose constructor takes a string and keeps no fields.
 */
package app.model;

public class Alert {

    public Alert(String message) {
    }
}
