/*
 * A list row that shows one message, the public text field, in the emptyExplore text view of
 * empty_explore_list_item. EmptyExploreViewHolder finds that view once, and bindView sets the text
 * on each bind.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.util.List;

public class EmptyExploreItem extends AbstractItem {

    public String text;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new EmptyExploreViewHolder(v);
    }

    @Override
    public int getType() {
        return R.layout.empty_explore_list_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.empty_explore_list_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        EmptyExploreViewHolder holder = (EmptyExploreViewHolder) viewHolder;
        // Mirrors the selection onto the recycled root view so it does not keep a previous item's
        // state.
        holder.itemView.setSelected(isSelected());

        holder.emptyView.setText(text);
    }

    public static class EmptyExploreViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView emptyView;

        public EmptyExploreViewHolder(View view) {
            super(view);
            emptyView = view.findViewById(R.id.emptyExplore);
        }
    }
}
