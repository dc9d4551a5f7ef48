/*
 * Grid item for one local GalleryDataEntry. On each bind it passes the file at contentPath and the
 * holder's image view to a Glide call chain. It also sets a state-list background that shows a
 * white check circle while the view is selected and stays transparent otherwise. unbindView passes
 * the image view to Glide and clears the row's background when the holder is released. The layout
 * id serves as the view type, and one static factory creates every holder.
 */
package com.beltevik.lansator.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.GalleryDataEntry;
import com.beltevik.lansator.R;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.io.File;
import java.util.List;

/**
 * Thumbnail of a local lansator, loaded from the file at the entry's contentPath. Selecting it shows
 * a check icon.
 */
public class LocalLansatorThumbItem extends GenericAbstractItem<GalleryDataEntry, LocalLansatorThumbItem, LocalLansatorThumbItem.ViewHolder> {

    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();


    public LocalLansatorThumbItem(GalleryDataEntry galleryDataEntry) {
        super(galleryDataEntry);
    }

    @Override
    public int getType() {
        return R.layout.item_local_lansator_thumb;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_local_lansator_thumb;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        Context ctx = holder.itemView.getContext();

        // A new File is built from contentPath on every bind; contentPath must be non-null, since
        // the File constructor throws on null.
        Glide.b(ctx)
                .a(new File(getModel().contentPath))
                .a()
                .a(holder.image);

        // A fresh StateListDrawable is made on each bind. States are matched first to last, so the
        // selected state must come before WILD_CARD, which matches any state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(ctx, R.drawable.ic_check_circle_white_24dp));
        states.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
        holder.image.setBackground(states);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        Glide.a(holder.image);
        holder.itemView.setBackground(null);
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

    /**
     * our ViewHolder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected View view;
        public ImageView image;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            // Looked up once per holder and reused across binds.
            image = (ImageView) view.findViewById(R.id.local_lansator_preview_image);
        }
    }
}
