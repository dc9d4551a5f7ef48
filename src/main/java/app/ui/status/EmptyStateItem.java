package app.ui.status;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.beltevik.lansator.R;

import java.util.List;

/**
 * status item showing a text and an icon for the current content status
 * (empty, error, no network)
 */
public abstract class EmptyStateItem extends AbstractItem {

    /**
     * Default icon for every status item; NoNetworkItem replaces it in its constructor.
     */
    public int iconResId = R.drawable.ico_robot;
    /**
     * Stays null unless the caller assigns it; a null text shows as an empty TextView.
     */
    public String text;



    /**
     * binds the data of this item onto the viewHolder
     *
     * @param holder the viewHolder of this item
     */
    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        EmptyStateViewHolder viewHolder = (EmptyStateViewHolder) holder;
        viewHolder.itemView.setSelected(isSelected());
        viewHolder.emptyText.setText(text);
        // The icon is set on every bind because a holder can be reused by a status item with a
        // different icon.
        viewHolder.noContentImage.setImageResource(iconResId);
    }

    @Override
    public EmptyStateViewHolder getViewHolder(View ui) {
        return new EmptyStateViewHolder(ui);
    }

    /**
     * defines the layout which will be used for this item in the list
     *
     * @return the layout for this item
     */
    @Override
    public int getLayoutRes() {
        // All status items share this layout and differ only in the type id each returns from
        // getType.
        return R.layout.empty_feed_item;
    }




    public static class EmptyStateViewHolder extends RecyclerView.ViewHolder {

        public TextView emptyText;
        public ImageView noContentImage;

        public EmptyStateViewHolder(View view) {
            super(view);
            emptyText = (TextView) view.findViewById(R.id.emptyText);
            noContentImage = (ImageView) view.findViewById(R.id.nocontentImg);
        }
    }
}
