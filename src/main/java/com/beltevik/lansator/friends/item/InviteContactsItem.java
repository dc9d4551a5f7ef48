package com.beltevik.lansator.friends.item;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;

/**
 * Row with a headline and a description. Both are null until withText sets them together, and
 * bindView passes them on unchanged.
 */
public class InviteContactsItem extends AbstractItem<InviteContactsItem, InviteContactsItem$ViewHolder> {

    private String headLineText;
    private String descriptionText;

    private static final ViewHolderFactory<? extends InviteContactsItem$ViewHolder> FACTORY = new InviteContactsItem$ItemFactory();

    @Override
    public void bindView(InviteContactsItem$ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        holder.headLine.setText(headLineText);

        holder.description.setText(descriptionText);
    }


    /**
     * Returns this for chaining.
     */
    public InviteContactsItem withText(String headLineText, String descriptionText){
        this.headLineText = headLineText;
        this.descriptionText = descriptionText;

        return this;
    }

    @Override
    public int getType() {
        return 2130903161;
    }

    @Override
    public int getLayoutRes() {
        return 2130903161;
    }

    @Override
    public ViewHolderFactory<? extends InviteContactsItem$ViewHolder> getFactory() {
        return FACTORY;
    }
}
