package app.ui.grid;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.CacheEntry;
import app.util.PreviewLoadTask;

import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.items.GenericAbstractItem;

import com.beltevik.lansator.R;

import java.util.List;

/**
 * grid item showing the preview of a cached entry with its upload and selection state.
 */
public class GridItem extends GenericAbstractItem<CacheEntry, GridItem, GridItem.GridViewHolder> {


    /**
     * The entry is handed to the base class, which keeps it; bind reads it back through getModel().
     */
    public GridItem(CacheEntry entry) {
        super(entry);
    }

    /**
     * defines the type defining this item. must be unique. preferably an id
     *
     * @return the type
     */
    @Override
    public int getType() {
        // The layout id doubles as the view type, so it stays unique only while no other item type
        // returns this same layout.
        return R.layout.grid_item;
    }

    /**
     * defines the layout which will be used for this item in the list
     *
     * @return the layout for this item
     */
    @Override
    public int getLayoutRes() {
        return R.layout.grid_item;
    }


    /**
     * binds the data of this item onto the viewHolder
     *
     * @param holder the viewHolder of this item
     */
    @Override
    public void bindView(GridViewHolder viewHolder, List<Object> payloads) {
        viewHolder.itemView.setSelected(isSelected());

        viewHolder.itemView.getContext();
        // The returned task is stored on the holder, so the next bind of this recycled holder
        // hands it back to update.
        viewHolder.imageState = PreviewLoadTask.load(viewHolder.imageState, getModel().file, viewHolder.image);

        // GONE rather than INVISIBLE, so an entry that is not pinned takes no space for the badge.
        viewHolder.uploadedBadge.setVisibility(getModel().pinned ? View.VISIBLE : View.GONE);
        // Follows the same flag passed to setSelected above, so the overlay and the selected state
        // always agree.
        viewHolder.selectorOverlay.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void unbindView(GridViewHolder viewholder) {
        Glide.clear(viewholder.image);
    }

    @Override
    public GridViewHolder getViewHolder(View ui) {
        return new GridViewHolder(ui);
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public View uploadedBadge;
        public View selectorOverlay;
        public PreviewLoadTask imageState;


        public GridViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.gridItemImage);
            uploadedBadge = view.findViewById(R.id.uploadedItem);
            this.selectorOverlay = view.findViewById(R.id.selectorOverlay);
        }
    }
}
