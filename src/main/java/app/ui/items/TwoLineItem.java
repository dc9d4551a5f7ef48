/*
 * A list row with a title, an optional subtitle, an optional avatar and an optional icon, filled
 * through the public fields or the chainable setters. bindView hides the subtitle, avatar or icon
 * when its value is empty or null. unbindView returns every view to visible with no content, so
 * each bind on a recycled holder starts from the same state.
 */
package app.ui.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class TwoLineItem extends AbstractItem<TwoLineItem, TwoLineItem.TwoLineViewHolder> {

    public Drawable avatar;
    public Drawable icon;
    public String title;
    public String subtitle;

    @Override
    public TwoLineViewHolder getViewHolder(View v) {
        return new TwoLineViewHolder(v);
    }

    @Override
    public int getType() {
        return R.layout.two_line_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.two_line_item;
    }

    /**
     * Every view is reset to visible and empty, undoing any GONE that bindView set, so the next
     * bind only has to hide what its own item lacks.
     */
    @Override
    public void unbindView(TwoLineViewHolder holder) {
        holder.titleView.setText(null);
        holder.subtitleView.setText(null);
        holder.subtitleView.setVisibility(View.VISIBLE);
        holder.avatarView.setImageDrawable(null);
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.iconView.setImageDrawable(null);
        holder.iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindView(TwoLineViewHolder holder, List payloads) {
        // Reads the superclass's mSelected and mEnabled fields directly rather than through their
        // getters.
        holder.itemView.setSelected(mSelected);

        // When enabled, the row gets the theme's selectable background.
        if (mEnabled) {
            Context context = holder.itemView.getContext();
            holder.itemView.setBackgroundResource(ViewUtils.getSelectableItemBackground(context));
        }

        holder.titleView.setText(title);
        // An empty or null subtitle hides the line. For example, a row bound with "" after one
        // bound with "Online" gets GONE here, and unbindView makes the line visible again before
        // the next bind.
        if (TextUtils.isEmpty(subtitle)) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setText(subtitle);
        }

        if (avatar != null) {
            holder.avatarView.setImageDrawable(avatar);
        } else {
            holder.avatarView.setVisibility(View.GONE);
        }

        if (icon != null) {
            holder.iconView.setImageDrawable(icon);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
    }

    public static class TwoLineViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView avatarView;
        public ImageView iconView;

        public TwoLineViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.name);
            subtitleView = view.findViewById(R.id.description);
            avatarView = view.findViewById(R.id.avatar);
            iconView = view.findViewById(R.id.icon);
        }
    }

    /**
     * The setters return this, so calls chain, for example new
     * TwoLineItem().setTitle("Inbox").setSubtitle("3 new").
     */
    public TwoLineItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public TwoLineItem setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /**
     * Delegates to FastAdapter's withOnItemClickListener, which returns this item, so the call
     * chains like the setters.
     */
    public TwoLineItem setClickListener(FastAdapter.OnClickListener<TwoLineItem> listener) {
        return withOnItemClickListener(listener);
    }
}
