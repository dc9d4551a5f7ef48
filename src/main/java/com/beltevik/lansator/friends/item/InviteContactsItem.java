/*
 * Represents a row with a headline and a description in a FastAdapter list. withText stores both
 * strings, and bindView writes them into the row's two text views. The shared ItemFactory creates
 * a ViewHolder that finds those views once when the row is inflated.
 */
package com.beltevik.lansator.friends.item;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;

public class InviteContactsItem extends AbstractItem<InviteContactsItem, InviteContactsItem.ViewHolder> {

    private String headLineText;
    private String descriptionText;

    /**
     * Shared by all instances, since the factory keeps no per-item state.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        // Both texts are set on each bind, so a recycled row never keeps another item's text.
        holder.headLine.setText(headLineText);

        holder.description.setText(descriptionText);
    }


    /**
     * Sets both strings together and returns this item so it can be chained when the list is
     * built.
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
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    /**
     * The factory used by the RecyclerView to create and attach a ViewHolder
     */
    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        protected ItemFactory() {
        }

        @Override
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }

    /**
     * The viewHolder used for this item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected View view;

        public LatoTextView headLine;
        public LatoTextView description;

        public ViewHolder(View view) {
            super(view);
            this.view = view;

            this.headLine = (LatoTextView) view.findViewById(2131755542);
            this.description = (LatoTextView) view.findViewById(R.id.description_text);
        }
    }
}
