/*
 * Grid tile for a CacheEntry whose label holds a file path. bindView has Glide center-crop that
 * file into the holder's image view and gives the image a selection-aware background. unbindView
 * cancels the load before the holder is reused. LocalLansatorThumbMatchItem reuses all of this
 * with a different layout.
 */
package app.ui.items;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.items.GenericAbstractItem;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.CacheEntry;

import com.beltevik.lansator.R;

import java.io.File;
import java.util.List;

/**
 * Grid thumbnail for a locally cached lansator, read from the file whose path is in the entry's
 * label. A selected tile gets a drawn frame behind the image.
 */
public class LocalLansatorThumbItem extends GenericAbstractItem<CacheEntry, LocalLansatorThumbItem, LocalLansatorThumbItem.ThumbnailViewHolder> {
    public LocalLansatorThumbItem(CacheEntry model) {
        super(model);
    }

    @Override
    public int getType() {
        return R.layout.local_lansator_thumb_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.local_lansator_thumb_item;
    }

    @Override
    public ThumbnailViewHolder getViewHolder(View v) {
        return new ThumbnailViewHolder(v);
    }

    @Override
    public void bindView(ThumbnailViewHolder holder, List<Object> payloads) {
        holder.itemView.setSelected(isSelected());
        Context context = holder.itemView.getContext();
        // The label is handed to new File as it is, so it must be a readable path for the
        // thumbnail to appear.
        DrawableTypeRequest<File> builder = Glide.with(context).load(new File(getModel().label));
        builder.centerCrop();
        builder.into(holder.thumbnail);

        // A new StateListDrawable is built on every bind. Order matters: the selected state is
        // added first, because the wildcard matches every state and would shadow any entry added
        // after it.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(context, R.drawable.rectangle));
        background.addState(StateSet.WILD_CARD, new ColorDrawable(0));
        holder.thumbnail.setBackground(background);
    }

    @Override
    public void unbindView(ThumbnailViewHolder holder) {
        // Glide.clear cancels any pending load, so a late result cannot land in a holder that now
        // shows another entry.
        Glide.clear(holder.thumbnail);
        holder.itemView.setBackground(null);
    }

    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public ThumbnailViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.image);
        }
    }
}
