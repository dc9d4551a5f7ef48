/*
 * A list row that shows a banner with a title and two labelled buttons, filled from the three
 * public string fields. The adapter inflates banner_list_item through getLayoutRes and wraps it in
 * BannerViewHolder, which looks up the three views once. bindView then copies the fields into
 * those views. On API 23 and later it also gives both button foregrounds a rounded ripple mask.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

import java.util.List;

public class BannerItem extends AbstractItem {
    public String title;
    public String negativeLabel;
    public String positiveLabel;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new BannerViewHolder(v);
    }

    @Override
    public int getType() {
        // The layout id doubles as the view type, so banner rows are recycled only into banner
        // holders.
        return R.layout.banner_list_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.banner_list_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        BannerViewHolder holder = (BannerViewHolder) viewHolder;
        // Selection is copied onto the root view on every bind, because a recycled view may still
        // carry the previous item's state.
        holder.itemView.setSelected(isSelected());
        Context context = holder.itemView.getContext();

        holder.titleView.setText(title);
        holder.negativeButton.setText(negativeLabel);
        holder.positiveButton.setText(positiveLabel);

        // View.getForeground exists only from API 23 (M), so older devices keep the buttons'
        // default foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ViewUtils.setRippleMask(context,
                    holder.negativeButton.getForeground(), R.drawable.mask_round_16dp);

            ViewUtils.setRippleMask(context,
                    holder.positiveButton.getForeground(), R.drawable.mask_round_16dp);
        }
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView titleView;
        public AppCompatButton negativeButton;
        public AppCompatButton positiveButton;

        public BannerViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text);
            negativeButton = view.findViewById(R.id.negative);
            positiveButton = view.findViewById(R.id.positive);
        }
    }
}
