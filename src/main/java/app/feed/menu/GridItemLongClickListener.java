package app.feed.menu;

import android.view.View;

import app.ui.items.OwnGalleryItem;
import app.ui.callbacks.SimplePopupDialog;

/**
 *  Listens to all clicks on grid items and routes them to the parent
 *
 */
public final class GridItemLongClickListener implements b.f.a.b_2.f_2 {

    public final OnItemClickListener listener;
    public final SimplePopupDialog menuDialog;

    public GridItemLongClickListener(OnItemClickListener listener, SimplePopupDialog menuDialog) {
        this.listener = listener;
        this.menuDialog = menuDialog;
    }

    @Override
    public boolean a(View view, b.f.a.c holder, b.f.a.i_2 entry, int position) {
        final b.f.a.m.a model = (OwnGalleryItem) entry;
        boolean flag = false;
        // Always forwards to the listener and always dismisses the menu. It returns false
        // regardless of the listener.
        listener.onItemClick(view, (int)model.a_4);
        if(menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        return flag;
    }
}
