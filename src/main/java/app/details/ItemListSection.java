package app.details;

import app.model2.CarouselEntry;

import f.k.a.i_2;
import f.k.a.q;

import java.util.List;

/**
 * Reports the size of the items list it was given as its count.
 */
public class ItemListSection extends q {
    public List<CarouselEntry> items;

    public ItemListSection(i_2 fragmentManager, List<CarouselEntry> items) {
        super(fragmentManager);
        this.items = items;
    }

    @Override
    public int a() {
        return items.size();
    }
}
