/*
 * Serializable type built from a title, comment and int key, storing no fields.
 */
package app.model;

import java.io.Serializable;

public class Report implements Serializable {
    public Report(String reportTitle, String comment, int key) {
    }
}
