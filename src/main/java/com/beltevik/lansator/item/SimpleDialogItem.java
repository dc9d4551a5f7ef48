/*
 * Text-only dialog list row for FastAdapter: withText stores the label, the adapter creates
 * holders through the shared static factory for the layout from getLayoutRes, and bindView writes
 * the stored text into the holder's view each time a row is bound or recycled.
 */
package com.beltevik.lansator.item;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;

public class SimpleDialogItem extends AbstractItem<SimpleDialogItem, SimpleDialogItem.ViewHolder> {

    private String text;
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new SimpleDialogItem.ItemFactory();

    @Override
    public void bindView(ViewHolder vh, List payloads) {
        super.bindView(vh, payloads);
        // Bind data to viewHolder
        vh.text.setText(text);
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_simple_dialog_item;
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
        // Uses its layout id as the view type, which differs from the icon row's layout id, so the
        // two row kinds never share holders.
        return R.layout.material_simple_dialog_item;
    }

    public SimpleDialogItem withText(String text) {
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
        public LatoTextView text;

        protected View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            // The layout must hold a view with the framework id text1 that is a LatoTextView; any
            // other view class there makes this cast throw.
            this.text = (LatoTextView) view.findViewById(android.R.id.text1);
        }
    }
}
