/*
 * Generic item adapter whose getOrder value is chosen by the caller, either in either constructor
 * or later through Order, instead of being fixed by the base class; the item conversion itself
 * comes from the interceptor function or the item and model classes passed to the superclass.
 */
package com.beltevik.lansator.adapters;

import com.mikepenz.fastadapter.IGenericItem;
import com.mikepenz.fastadapter.adapters.GenericItemAdapter;
import com.mikepenz.fastadapter.utils.Function;

public class CustomGenericItemAdapter<Model, Item extends IGenericItem<? extends Model, ?, ?>> extends GenericItemAdapter<Model, Item> {

    private int order;

    public CustomGenericItemAdapter(Function<Model, Item> interceptor, int _order) {
        super(interceptor);

        this.order = _order;

    }

    public CustomGenericItemAdapter(Class<? extends Item> itemClass, Class<? extends Model> modelClass, int _order) {
        super(itemClass, modelClass);

        this.order = _order;
    }

    /**
     * Returns this, so the order can be set inline when building the adapter.
     */
    public CustomGenericItemAdapter<Model, Item> Order(int _order) {
        this.order = _order;
        return this;
    }

    @Override
    public int getOrder() {
        return order;
    }
}
