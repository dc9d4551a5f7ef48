package app.ui.status;

import com.beltevik.lansator.R;

/**
 * status item which tells the user that the list is empty.
 */
public class EmptyItem extends EmptyStateItem  {



    @Override
    public int getType() {
        // Own type id, so the list tells this apart from the other status items sharing one
        // layout.
        return R.id.status_empty_item;
    }


}
