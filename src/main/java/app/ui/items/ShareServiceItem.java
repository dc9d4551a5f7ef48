/*
 * A share-target row that shows an app icon and label from the share_service_icon layout.
 * Instances are filled either through the four-argument constructor or by setting the public
 * fields directly. bindView copies the label and icon into the holder's two views, and getIcon
 * returns the same drawable.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.io.Serializable;
import java.util.List;

public class ShareServiceItem extends AbstractItem implements Serializable {

    /**
     * Holds the constructor's serviceOrIntent argument; the row does not display it.
     */
    public String key;
    public String label;
    public Drawable icon;

    /**
     * The no-argument constructor leaves every field null, and bindView then shows an empty label
     * and no icon.
     */
    public ShareServiceItem() {}

    public ShareServiceItem(String packageName, String serviceOrIntent, String labelText, Drawable appIcon) {
        key = serviceOrIntent;
        label = labelText;
        icon = appIcon;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ShareServiceViewHolder(v);
    }

    @Override
    public int getType() {
        return R.layout.share_service_icon;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.share_service_icon;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        ShareServiceViewHolder holder = (ShareServiceViewHolder) viewHolder;
        holder.itemView.setSelected(isSelected());

        // setText(null) renders as empty text and setImageDrawable(null) clears the image, so
        // unset fields do not leave a recycled holder's old values behind.
        holder.labelView.setText(label);
        holder.iconView.setImageDrawable(icon);
    }

    public Drawable getIcon() {
        return icon;
    }

    public static class ShareServiceViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView labelView;
        public ImageView iconView;

        public ShareServiceViewHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.service_label);
            iconView = view.findViewById(R.id.service_icon);
        }
    }
}
