/*
 * List item for one share target. It holds a title and icon for display, plus public name and
 * packageName fields that only the four-argument constructor sets. bindView copies the title and
 * icon into the holder's LatoTextView and ImageView. The with-methods replace those two values and
 * return the item for chaining. The layout id serves as the view type, and one static factory
 * builds every holder.
 */
package com.beltevik.lansator.item;

import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.io.Serializable;
import java.util.List;

/**
 * An item which represents a share target with its title and icon
 */

public class ShareServiceItem extends AbstractItem<ShareServiceItem, ShareServiceItem.ViewHolder> implements Serializable {

    /**
     * Static, so it is shared by all instances and not part of any serialized item.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();

    private String title;
    private Drawable icon;
    public String name;
    public String packageName;

    /**
     * Leaves every field null; title and icon can then be set through withTitle and withIcon.
     */
    public ShareServiceItem() {
    }

    public ShareServiceItem(String name, String packageName, String title, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        this.title = title;
        this.icon = icon;
    }

    public ShareServiceItem withTitle(String text) {
        this.title = text;
        return this;
    }

    public String getTitle() {
        return this.title;
    }

    public ShareServiceItem withIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    @Override
    public int getType() {
        return R.layout.item_share_service;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_share_service;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        // Both values are set on every bind, so a recycled holder never keeps the previous item's
        // title or icon.
        holder.title.setText(this.title);
        holder.icon.setImageDrawable(this.icon);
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

        public LatoTextView title;
        public ImageView icon;
        protected View view;

        /**
         * Each holder looks up its title and icon views once, by id, and reuses them across binds.
         */
        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.title = (LatoTextView) view.findViewById(R.id.item_share_title);
            this.icon = (ImageView) view.findViewById(R.id.item_share_icon);
        }

    }
}
