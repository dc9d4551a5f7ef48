/*
 * Serializable type whose constructor takes a title, comment, exception, file and source service,
 * and stores none of them.
 */
package app.model;

import app.ui.items.ShareServiceItem;

import java.io.File;
import java.io.Serializable;

public class ErrorReport implements Serializable {
    public ErrorReport(String reportTitle, String comment,
                       Exception e, File attachedFile,
                       ShareServiceItem sourceService) {
    }
}
