/*
 * Stateless singleton FastAdapter click listener: each click casts the item to TwoLineItem, passes
 * view, adapter, item and position to DeveloperMenuFragment.clearMigrationPrefs, and returns false
 * so the click is not reported as consumed.
 */
package app.settings;

import android.view.View;

import app.ui.items.TwoLineItem;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

public final class ItemClickHandler implements FastAdapter.OnClickListener {
    public static final ItemClickHandler INSTANCE = new ItemClickHandler();

    private ItemClickHandler() {}

    @Override
    public final boolean onClick(View view, IAdapter adapter, IItem item, int position) {
        DeveloperMenuFragment.clearMigrationPrefs(view, adapter, (TwoLineItem) item, position);
        return false;
    }
}
