/*
 * Section divider row for FastAdapter that shows a caption: withDividerText stores the caption,
 * holders come from the shared static factory for the divider layout, and bindView writes the
 * caption into the holder's divider view on every bind.
 */
package com.beltevik.lansator.item;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;

public class TextDividerItem extends AbstractItem<TextDividerItem, TextDividerItem.ViewHolder> {

    private String dividerText;
    /**
     * One factory instance is shared by all divider items; it only wraps an inflated view in a new
     * ViewHolder.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new TextDividerItem.ItemFactory();

    @Override
    public void bindView(ViewHolder vh, List payloads) {
        super.bindView(vh, payloads);
        // Bind data to viewHolder
        vh.divider.setText(dividerText);
    }

    public String getDividerText() {
        return dividerText;
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.divider_info_export;
    }

    /**
     * defines the type defining this item. must be unique. preferably an id
     *
     * @return the type
     */
    @Override
    public int getType() {
        // The layout id doubles as the view type, so all divider rows are pooled and recycled
        // together.
        return R.layout.divider_info_export;
    }

    public TextDividerItem withDividerText(String text) {
        this.dividerText = text;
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
        public LatoTextView divider;

        protected View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            // The caption view is found by the app's own divider id rather than a framework id,
            // and it must be a LatoTextView.
            this.divider = (LatoTextView) view.findViewById(R.id.divider);
        }
    }
}
