package app.settings;

import android.view.View;

import app.ui.items.TwoLineItem;
import b.f.a.b_2;
import b.f.a.c;
import b.f.a.i_2;

/**
 * Stateless singleton. Each click is forwarded to DeveloperMenuFragment.clearMigrationPrefs, and
 * the item must be a TwoLineItem.
 */
public final class ItemClickHandler implements b_2.f_2 {
    public static final ItemClickHandler INSTANCE = new ItemClickHandler();

    private ItemClickHandler() {}

    @Override
    public final boolean a(View view, c adapter, i_2 item, int position) {
        DeveloperMenuFragment.clearMigrationPrefs(view, adapter, (TwoLineItem) item, position);
        return false;
    }
}
