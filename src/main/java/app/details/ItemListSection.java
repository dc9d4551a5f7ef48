/*
 * Feeds a fragment pager with one HeaderFragment per CarouselEntry in the list it was given. The
 * page count follows that list, and each page's fragment is built fresh with its entry stored in a
 * Bundle under "item", so entries must be Serializable.
 */
package app.details;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model2.CarouselEntry;
import app.ui.HeaderFragment;

import java.util.List;

public class ItemListSection extends FragmentStatePagerAdapter {
    public List<CarouselEntry> items;

    public ItemListSection(FragmentManager fragmentManager, List<CarouselEntry> items) {
        super(fragmentManager);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** One carousel page: a HeaderFragment reading its entry from the "item" argument. */
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putSerializable("item", items.get(position));
        HeaderFragment fragment = new HeaderFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
