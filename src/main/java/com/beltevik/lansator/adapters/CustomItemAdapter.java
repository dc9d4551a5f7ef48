/*
 * Item adapter whose getOrder value is set in the constructor or changed later.
 */
package com.beltevik.lansator.adapters;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

public class CustomItemAdapter<Item extends IItem> extends ItemAdapter<Item> {

    private int order;

    public CustomItemAdapter(int _order) {
        this.order = _order;

    }
    /**
     * Returns this so calls can be chained.
     */
    public CustomItemAdapter<Item> Order(int _order) {
        this.order = _order;
        return this;
    }

    @Override
    public int getOrder() {
        return order;
    }
}
