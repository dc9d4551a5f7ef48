package app.details;

import b.f.a.i_2;

/**
 * Holds a fixed order value, given at construction, returned by getOrder.
 */
public class OrderedItem<Item extends i_2> extends b.f.a.l.d_2<Item> {
    public int order;

    public OrderedItem(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }
}
