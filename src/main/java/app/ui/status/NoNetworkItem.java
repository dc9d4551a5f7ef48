/*
 * Status list item for missing connectivity; it swaps the default icon for the no-network one and
 * reports its own view type id.
 */
package app.ui.status;

import com.beltevik.lansator.R;

public class NoNetworkItem extends EmptyStateItem {


    public NoNetworkItem() {
        iconResId = R.drawable.ico_no_network;
    }


    @Override
    public int getType() {
        return R.id.status_no_network_item;
    }
}
