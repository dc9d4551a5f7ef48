package com.beltevik.lansator.friends.item;

import android.view.View;

import com.mikepenz.fastadapter.utils.ViewHolderFactory;

/**
 * The factory used by the RecyclerView to create and attach a ViewHolder
 */
public class InviteContactsItem$ItemFactory implements ViewHolderFactory<InviteContactsItem$ViewHolder> {
    protected InviteContactsItem$ItemFactory() {
    }

    /**
     * Called once per inflated invite row. InviteContactsItem shares one instance of this factory.
     */
    @Override
    public InviteContactsItem$ViewHolder create(View v) {
        return new InviteContactsItem$ViewHolder(v);
    }
}
