/*
 * An ItemAdapter whose getOrder returns the value given to its constructor; the field is public
 * and may be changed later.
 */
package app.details;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

public class OrderedItem<Item extends IItem> extends ItemAdapter<Item> {
    public int order;

    public OrderedItem(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }
}
