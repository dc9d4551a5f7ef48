package app.feed.menu;

import android.view.View;

import app.ui.items.OwnGalleryItem;
import app.ui.callbacks.SimplePopupDialog;

/**
 *  Listens to all clicks on grid items and routes them to the parent
 *
 */
public final class GridItemClickListener implements b.f.a.b_2.f_2 {

    public final SpanClickHandler spanClickHandler;
    public final SimplePopupDialog menuDialog;

    public GridItemClickListener(SpanClickHandler spanClickHandler, SimplePopupDialog menuDialog) {
        this.spanClickHandler = spanClickHandler;
        this.menuDialog = menuDialog;
    }

    @Override
    public boolean a(View view, b.f.a.c holder, b.f.a.i_2 entry, int position) {
        // The cast throws unless the entry is an OwnGalleryItem.
        final b.f.a.m.a model = (OwnGalleryItem) entry;
        // The handler's result is returned. When it is true, the menu also stays open, since the
        // dismiss is skipped.
        boolean flag = this.spanClickHandler.onChildClick(view, (int) model.a_4, position);
        if(!flag && this.menuDialog.isShowing()) {
            this.menuDialog.dismiss();
        }
        return flag;
    }

}
