/*
 * Represents a section title row in a FastAdapter list. Its text is set through withHeaderText and
 * written into the row's text view on each bind. The shared ItemFactory builds a ViewHolder that
 * finds the header view once per inflated row.
 */
package com.beltevik.lansator.friends.item;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;

public class HeaderItem extends AbstractItem<HeaderItem, HeaderItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    private String headerText;

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        // Set on every bind, since a recycled holder still shows the previous header's text.
        holder.header.setText(headerText);
    }

    /**
     * Stores the text and returns this item so the call can be chained while building the list;
     * the text reaches the screen at the next bind.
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

        public LatoTextView header;

        public ViewHolder(View view) {
            super(view);
            this.view = view;

            this.header = (LatoTextView) view.findViewById(R.id.header_text);
        }
    }
}
