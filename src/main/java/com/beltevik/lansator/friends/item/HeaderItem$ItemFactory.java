package com.beltevik.lansator.friends.item;

import android.view.View;

import com.mikepenz.fastadapter.utils.ViewHolderFactory;

/**
 * The factory used by the RecyclerView to create and attach a ViewHolder
 */
public class HeaderItem$ItemFactory implements ViewHolderFactory<HeaderItem$ViewHolder> {
    protected HeaderItem$ItemFactory() {
    }

    /**
     * Called once per inflated header view. HeaderItem holds a single shared instance.
     */
    @Override
    public HeaderItem$ViewHolder create(View v) {
        return new HeaderItem$ViewHolder(v);
    }
}
