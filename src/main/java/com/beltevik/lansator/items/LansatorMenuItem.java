/*
 * Binds one gallery title row in a RecyclerView. The item holds a title, a size flag and an
 * optional GalleryItem. a(View) builds the holder for the own_gallery_item layout, and
 * a(ViewHolder, List) writes the item's fields into it.
 */
package com.beltevik.lansator.items;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.base.ui.ViewUtils;

import com.beltevik.lansator.R;
import com.beltevik.lansator.models.GalleryItem;

import java.io.Serializable;
import java.util.List;

public class LansatorMenuItem extends c.f.a.b.a_2 implements Serializable {

    public String title;
    public boolean large = false;
    public GalleryItem galleryItem;

    /**
     * The title view is looked up once per inflated row and reused each time the row is rebound.
     */
    public static class LansatorMenuItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public LansatorMenuItemViewHolder(View v) {
            super(v);
            titleView = (AppCompatTextView) v.findViewById(R.id.title);
        }
    }

    /**
     * Wraps an inflated own_gallery_item view in this item's holder type.
     */
    @Override
    public RecyclerView.ViewHolder a(View v) {
        return new LansatorMenuItemViewHolder(v);
    }

    /**
     * getType and a() return the same layout id.
     */
    @Override
    public int getType() {
        return R.layout.own_gallery_item;
    }

    @Override
    public int a() {
        return R.layout.own_gallery_item;
    }

    /**
     * The holder must be a LansatorMenuItemViewHolder, and the title's layout params must be
     * RecyclerView.LayoutParams, or the casts throw.
     */
    @Override
    public void a(RecyclerView.ViewHolder viewHolderIn, List payloads) {
        LansatorMenuItemViewHolder viewHolder = (LansatorMenuItemViewHolder) viewHolderIn;
        viewHolder.itemView.setSelected(c_4);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.titleView.getLayoutParams();
        // Large rows are 56 dp tall and others 48 dp, converted to pixels.
        params.height = ViewUtils.dpToPx((large) ? 56f : 48f);
        viewHolder.titleView.setText(title);
        // Shows a tinted lock icon only for a gallery whose category is not public. The else
        // branch clears the icon, because recycled holders keep drawables from earlier binds.
        if (galleryItem != null && !galleryItem.categoryPublic) {
            Drawable lockIcon = ViewUtils.getTintedDrawable(viewHolder.itemView.getContext(), R.drawable.ico_lock_locked,
                ViewUtils.getAttrColor(viewHolder.itemView.getContext(), R.attr.lansator_accentColorText));
            viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(lockIcon, null, null, null);
        } else {
            viewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        // Fully opaque when b_4 is true, 60 percent otherwise.
        viewHolder.titleView.setAlpha((b_4) ? 1f : .6f);
    }

}
