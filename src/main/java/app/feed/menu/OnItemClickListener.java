package app.feed.menu;

import android.view.View;

/**
 * callback for a clicked menu item with its action key
 */
public interface OnItemClickListener  {
    /**
     * actionKey is the menu entry's identifier cast to int.
     */
    void onItemClick(View itemView, int actionKey);
}
