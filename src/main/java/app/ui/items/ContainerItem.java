/*
 * A list row that hosts an externally built view inside the container_item layout and can force
 * the row's height. bindView detaches content from its current parent, clears the row and adds
 * content. It then either applies containerHeight or restores the height the layout was inflated
 * with, which ContainerViewHolder captured when it was constructed. A view can have only one
 * parent, so binding the item into a new holder moves content out of the previous one.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.util.List;

public class ContainerItem extends AbstractItem {

    /**
     * Any nonzero value, including constants such as WRAP_CONTENT, is written straight into the
     * row's layout params; 0 means restore the inflated height.
     */
    public int containerHeight = 0;
    /**
     * Must be set before bindView runs, which dereferences it without a null check.
     */
    public View content;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ContainerViewHolder(v);
    }

    @Override
    public int getType() {
        return R.layout.container_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.container_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        ContainerViewHolder holder = (ContainerViewHolder) viewHolder;
        holder.itemView.setSelected(isSelected());
        Context context = holder.itemView.getContext();

        holder.itemView.setId(hashCode());
        holder.itemView.setEnabled(false); // Disable click

        ViewGroup parent;
        // Adding a view that still has a parent throws IllegalStateException, so content is first
        // removed from wherever it sits, for example the holder it was last bound to.
        if (content.getParent() != null) {
            parent = (ViewGroup) content.getParent();
            parent.removeView(content);
        }
        ((ViewGroup) holder.itemView).removeAllViews();
        ((ViewGroup) holder.itemView).addView(content);

        if (containerHeight != 0) {
            // The cast assumes the row's params are RecyclerView.LayoutParams, as they are for a
            // child inflated into a RecyclerView.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.height = containerHeight;
            holder.itemView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // Undoes a forced height left by an earlier bind on this recycled holder. For example,
            // a holder last given 400 px goes back to its inflated height, or to WRAP_CONTENT if
            // the inflated view had no params.
            if (params != null && params.height != holder.layoutHeight) {
                params.height = holder.layoutHeight;
                holder.itemView.setLayoutParams(params);
            }
        }
    }

    public static class ContainerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Height taken from the view's layout params at creation, before any bind changed it;
         * WRAP_CONTENT when there were no params.
         */
        private final int layoutHeight;

        private ContainerViewHolder(View view) {
            super(view);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            layoutHeight = params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
