package com.beltevik.lansator.friends.item;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;

/**
 * Section header row. headerText stays null until withHeaderText is called, and bindView shows
 * whatever is stored.
 */
public class HeaderItem extends AbstractItem<HeaderItem, HeaderItem$ViewHolder> {

    private static final ViewHolderFactory<? extends HeaderItem$ViewHolder> FACTORY = new HeaderItem$ItemFactory();
    private String headerText;

    @Override
    public void bindView(HeaderItem$ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        holder.header.setText(headerText);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public HeaderItem withHeaderText(String text){
        this.headerText = text;
        return this;

    }


    @Override
    public int getType() {
        return 2130903155;
    }

    @Override
    public int getLayoutRes() {
        return 2130903155;
    }


    public String getHeaderText() {
        return headerText;
    }

    @Override
    public ViewHolderFactory<? extends HeaderItem$ViewHolder> getFactory() {
        return FACTORY;
    }
}
