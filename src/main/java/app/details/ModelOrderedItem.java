package app.details;

/**
 * Holds a fixed order value, given at construction, returned by getOrder.
 */
public class ModelOrderedItem<Model,Item extends b.f.a.f_2<? extends Model,?,?>> extends b.f.a.l.b_2<Model, Item> {
    public int order;

    public ModelOrderedItem(b.f.a.o.d_2<Model, Item> owner, int order) {
        super(owner);
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }
}
