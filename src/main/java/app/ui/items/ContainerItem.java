package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.util.List;

/**
 * Row that hosts an existing View. It is never clickable and may have a fixed height.
 */
public class ContainerItem extends AbstractItem {

    /**
     * 0 leaves the height from the layout untouched.
     */
    public int containerHeight = 0;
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
        holder.a_4.setSelected(c);
        Context context = holder.a_4.getContext();

        // The id comes from this item's hashCode, so rows for different items get different ids.
        holder.a_4.setId(hashCode());
        holder.a_4.setEnabled(false); // Disable click

        ViewGroup parent;
        // A View can have only one parent, and addView throws if content is still attached
        // elsewhere. It is detached first.
        if (content.getParent() != null) {
            parent = (ViewGroup) content.getParent();
            parent.removeView(content);
        }
        ((ViewGroup) holder.a_4).removeAllViews();
        ((ViewGroup) holder.a_4).addView(content);

        if (containerHeight != 0) {
            RecyclerView.p params = (RecyclerView.p) holder.a_4.getLayoutParams();
            params.height = containerHeight;
            holder.a_4.setLayoutParams(params);
        }
    }

    public static class ContainerViewHolder extends RecyclerView.ViewHolder {

        private ContainerViewHolder(View view) {
            super(view);
        }
    }
}
