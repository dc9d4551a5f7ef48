/*
 * Forwards a tapped popup row to an OnItemClickListener, with its identifier cast to an int action
 * key. It then dismisses the popup if it is showing, whatever the listener did.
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
public final class GridItemLongClickListener implements FastAdapter.OnClickListener {

    public final OnItemClickListener listener;
    public final SimplePopupDialog menuDialog;

    public GridItemLongClickListener(OnItemClickListener listener, SimplePopupDialog menuDialog) {
        this.listener = listener;
        this.menuDialog = menuDialog;
    }

    @Override
    public boolean onClick(View view, IAdapter holder, IItem entry, int position) {
        final AbstractItem model = (OwnGalleryItem) entry;
        // Always false: the listener's outcome is not reported back to the adapter.
        boolean flag = false;
        listener.onItemClick(view, (int)model.getIdentifier());
        if(menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        return flag;
    }
}
