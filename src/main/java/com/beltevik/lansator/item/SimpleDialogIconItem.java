/*
 * List row for a dialog that shows an icon beside a line of text, built on the FastAdapter item
 * model. Callers set the text, drawable and padding through the chained with-methods. The adapter
 * inflates the layout from getLayoutRes and gets holders from the shared static factory. bindView
 * then copies the three stored values onto the holder's views, and because every bind rewrites the
 * icon, its padding and the text, a recycled row never keeps values from the item it showed
 * before.
 */
package com.beltevik.lansator.item;

import android.graphics.drawable.Drawable;
import androidx.annotation.Dimension;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class SimpleDialogIconItem extends AbstractItem<SimpleDialogIconItem, SimpleDialogIconItem.ViewHolder> {

    private String text;
    private Drawable drawable;
    /**
     * Padding in pixels, applied equally to all four sides of the icon; 0 leaves the icon flush
     * with its view.
     */
    private int iconPadding = 0;
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new SimpleDialogIconItem.ItemFactory();

    @Override
    public void bindView(ViewHolder vh, List payloads) {
        super.bindView(vh, payloads);
        // Bind data to viewHolder
        vh.icon.setImageDrawable(drawable);
        vh.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

        vh.text.setText(text);
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Dimension
    public int getIconPadding() {
        return iconPadding;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_simple_dialog_icon_item;
    }

    public String getText() {
        return text;
    }

    /**
     * defines the type defining this item. must be unique. preferably an id
     *
     * @return the type
     */
    @Override
    public int getType() {
        // Returns the same id as getLayoutRes, so every icon row shares one view type and one
        // holder layout.
        return R.layout.material_simple_dialog_icon_item;
    }

    public SimpleDialogIconItem withDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public SimpleDialogIconItem withIconPadding(@Dimension int iconPadding) {
        this.iconPadding = iconPadding;
        return this;
    }

    public SimpleDialogIconItem withText(String text) {
        this.text = text;
        return this;
    }



    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        protected ItemFactory() {
        }

        @Override
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public LatoTextView text;

        protected View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            // Views are looked up once per holder by the framework ids icon and text1, so the
            // layout must give its views those ids.
            this.icon = (ImageView) view.findViewById(android.R.id.icon);
            this.text = (LatoTextView) view.findViewById(android.R.id.text1);
        }
    }
}
