/*
 * Binds one share target, with its label and icon, into a RecyclerView row built from the
 * share_service_icon layout. a(View) wraps the inflated view in a holder that finds the label and
 * icon views once, and a(ViewHolder, List) copies the item's fields into them.
 */
package com.beltevik.lansator.items;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.io.Serializable;
import java.util.List;

public class ShareServiceItem extends c.f.a.b.a_2 implements Serializable {

    public String serviceName;
    public String label;
    public Drawable icon;

    /**
     * Looks up service_label and service_icon once per inflated view.
     */
    public static class ShareServiceItemViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView labelView;
        public ImageView iconView;

        public ShareServiceItemViewHolder(View view) {
            super(view);
            labelView = (AppCompatTextView) view.findViewById(R.id.service_label);
            iconView = (ImageView) view.findViewById(R.id.service_icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder a(View v) {
        return new ShareServiceItemViewHolder(v);
    }

    public ShareServiceItem() {
        super();
    }

    /**
     * Stores serviceName, label and icon; the id argument is not stored.
     */
    public ShareServiceItem(String id, String serviceName, String label, Drawable icon) {
        super();
        this.serviceName = serviceName;
        this.label = label;
        this.icon = icon;
    }

    /**
     * getType and a() return the same layout id.
     */
    @Override
    public int getType() {
        return R.layout.share_service_icon;
    }

    @Override
    public int a() {
        return R.layout.share_service_icon;
    }

    /**
     * The holder must be a ShareServiceItemViewHolder or the cast throws; selection comes from
     * c_4.
     */
    @Override
    public void a(RecyclerView.ViewHolder viewHolderIn, List payloads) {
        ShareServiceItemViewHolder viewHolder = (ShareServiceItemViewHolder) viewHolderIn;
        viewHolder.itemView.setSelected(c_4);
        viewHolder.labelView.setText(label);
        viewHolder.iconView.setImageDrawable(icon);
    }

    public Drawable getIcon() {
        return icon;
    }
}
