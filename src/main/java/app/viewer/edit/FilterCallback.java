/*
 * Listener that LansatorEditTask registers on its filter collection, keeping a final reference to
 * that task.
 */
package app.viewer.edit;

import com.beltevik.sdk.common.ext.filter.EditFilterCollection;

public class FilterCallback implements EditFilterCollection.Listener {

    public final LansatorEditTask editTask;

    public FilterCallback(LansatorEditTask editTask) {
        this.editTask = editTask;
    }
}
