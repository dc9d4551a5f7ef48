/*
 * List item that shows one warning or hint text in the item_empty_explore layout. withEmptyText
 * stores the text, and bindView copies it into the holder's LatoTextView each time the row is
 * bound. The layout id doubles as the view type, and one static factory builds holders that look
 * the text view up once.
 */
package com.beltevik.lansator.item;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;

/**
 * This class is the gallery item warnings and hints
 */

public class EmptyExploreWarningItem extends AbstractItem<EmptyExploreWarningItem, EmptyExploreWarningItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();
    /**
     * Stays null until withEmptyText is called.
     */
    private String emptyText;

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public EmptyExploreWarningItem withEmptyText(String text) {
        this.emptyText = text;
        return this;
    }

    public String getEmptyText() {
        return emptyText;
    }

    @Override
    public int getType() {
        // Same id as getLayoutRes, so every instance of this item shares one view type.
        return R.layout.item_empty_explore;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_empty_explore;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        holder.emptyText.setText(emptyText);
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    /**
     * our ItemFactory implementation which creates the ViewHolder for our adapter.
     */
    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        protected ItemFactory() {
        }

        @Override
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LatoTextView emptyText;
        protected View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            emptyText = (LatoTextView) view.findViewById(R.id.item_empty_explore_text);
        }

    }
}
