package app.ui.status;

import com.beltevik.lansator.R;

/**
 * status item which tells the user that an error occurred
 */
public class ErrorItem extends EmptyStateItem  {


    @Override
    public int getType() {
        // Own type id, so the list tells this apart from the other status items sharing one
        // layout.
        return R.id.status_error_item;
    }




}
