/*
 * Wraps a FastAdapter GenericItemAdapter that builds items from models through the given factory,
 * and reports through getOrder the order value passed at construction.
 */
package app.details;

import com.mikepenz.fastadapter.IGenericItem;
import com.mikepenz.fastadapter.adapters.GenericItemAdapter;
import com.mikepenz.fastadapter.utils.Function;

public class ModelOrderedItem<Model,Item extends IGenericItem<? extends Model,?,?>> extends GenericItemAdapter<Model, Item> {
    public int order;

    public ModelOrderedItem(Function<Model, Item> itemFactory, int order) {
        super(itemFactory);
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }
}
