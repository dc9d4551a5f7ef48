package app.ui.items;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.items.GenericAbstractItem;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import b.c.a.f_2;

import app.model2.CacheEntry;

import com.beltevik.lansator.R;

import java.io.File;
import java.util.List;

/**
 * Grid thumbnail for a locally cached lansator, read from the file whose path is in the entry's
 * label. A selected tile gets a drawn frame behind the image.
 */
public class LocalLansatorThumbItem extends GenericAbstractItem {
    public LocalLansatorThumbItem(CacheEntry model) {
        super(model);
    }

    @Override
    public int getType() {
        return R.layout.local_lansator_thumb_item;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ThumbnailViewHolder(v);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        ThumbnailViewHolder holder = (ThumbnailViewHolder) viewHolder;
        holder.itemView.setSelected(isSelected());
        Context context = holder.itemView.getContext();
        // The entry's label is used as a file path, so it must hold a path to a local file.
        f_2 builder = Glide.with(context).a(new File(((CacheEntry) getModel()).label));
        builder.e();
        builder.a(holder.thumbnail);

        // A StateListDrawable uses the first state that matches. The wildcard must stay last, or
        // it would match every time and the selected frame would never show.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(context, R.drawable.rectangle));
        // Colour 0 is fully transparent, so unselected tiles show no frame.
        background.addState(StateSet.WILD_CARD, new ColorDrawable(0));
        holder.thumbnail.setBackground(background);
    }

    @Override
    public void unbindView(RecyclerView.ViewHolder viewHolder) {
        ThumbnailViewHolder holder = (ThumbnailViewHolder) viewHolder;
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
