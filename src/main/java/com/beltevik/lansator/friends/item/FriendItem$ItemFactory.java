package com.beltevik.lansator.friends.item;

import android.view.View;

import com.mikepenz.fastadapter.utils.ViewHolderFactory;

/**
 * The factory used by the RecyclerView to create and attach a ViewHolder
 */
public class FriendItem$ItemFactory implements ViewHolderFactory<FriendItem$ViewHolder> {
    protected FriendItem$ItemFactory() {
    }

    /**
     * Called for each inflated row view. FriendItem keeps one shared instance of this factory.
     */
    @Override
    public FriendItem$ViewHolder create(View v) {
        return new FriendItem$ViewHolder(v);
    }
}
