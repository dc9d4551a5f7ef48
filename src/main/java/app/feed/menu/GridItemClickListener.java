/*
 * Forwards taps on popup menu rows to a SpanClickHandler, passing the row identifier as an int
 * action key along with the position. It dismisses the popup only when the handler returns false.
 */
package app.feed.menu;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.AbstractItem;

import android.view.View;

import app.ui.items.OwnGalleryItem;
import app.ui.callbacks.SimplePopupDialog;

/**
 *  Listens to all clicks on grid items and routes them to the parent
 *
 */
public final class GridItemClickListener implements FastAdapter.OnClickListener {

    public final SpanClickHandler spanClickHandler;
    public final SimplePopupDialog menuDialog;

    public GridItemClickListener(SpanClickHandler spanClickHandler, SimplePopupDialog menuDialog) {
        this.spanClickHandler = spanClickHandler;
        this.menuDialog = menuDialog;
    }

    @Override
    public boolean onClick(View view, IAdapter holder, IItem entry, int position) {
        final AbstractItem model = (OwnGalleryItem) entry;
        boolean flag = this.spanClickHandler.onChildClick(view, (int) model.getIdentifier(), position);
        // A true result leaves the popup open, and the same value is returned to the adapter.
        if(!flag && this.menuDialog.isShowing()) {
            this.menuDialog.dismiss();
        }
        return flag;
    }

}
