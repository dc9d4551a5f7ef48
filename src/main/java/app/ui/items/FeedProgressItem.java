/*
 * A list row that carries no data and only inflates feed_bottom_progress. Its holder keeps no view
 * references and bindView sets only the selected state, so everything visible comes from the
 * layout itself.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.util.List;

/**
 * Feed footer progress bar.
 */
public class FeedProgressItem extends AbstractItem {

    public static class FeedProgressViewHolder extends RecyclerView.ViewHolder {

        public FeedProgressViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Binds no data; only the selected state is mirrored from isSelected().
     */
    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        viewHolder.itemView.setSelected(isSelected());
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new FeedProgressViewHolder(v);
    }

    @Override
    public int getType() {
        // Using the layout id as the view type lets every footer instance share one recycled
        // holder pool.
        return R.layout.feed_bottom_progress;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.feed_bottom_progress;
    }
}
