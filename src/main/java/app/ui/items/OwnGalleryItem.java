/*
 * Row for one of the user's own galleries. It shows a title with a lock icon when the gallery is
 * not public and a height of 56 or 48 dp chosen by tall. The title dims when the item is disabled.
 * The item is Serializable and keeps the GalleryItem whose categoryPublic flag drives the icon.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.GalleryItem;
import app.util.ViewUtils;

import com.beltevik.lansator.R;

import java.io.Serializable;
import java.util.List;

public class OwnGalleryItem extends AbstractItem implements Serializable
    {
    public boolean         tall      = false;

    public String          title;

    public GalleryItem        lockState;


    public OwnGalleryItem()
        {
        super();
        }


    @Override
    public int getLayoutRes()
        {
        return R.layout.own_gallery_item;
        }


    @Override
    public int getType()
        {
        return R.layout.own_gallery_item;
        }


    @Override
    public RecyclerView.ViewHolder getViewHolder(View a_view)
        {
        return new OwnGalleryViewHolder(a_view);
        }


    @Override
    public void bindView(RecyclerView.ViewHolder a_holder, List a_payloads)
        {
        OwnGalleryViewHolder holder = (OwnGalleryViewHolder) a_holder;
        holder.itemView.setSelected(isSelected());

        // The cast needs the title view to sit directly in the RecyclerView, so it is the row's
        // root. The height is written into its existing params: tall true gives dpToPx(56), false
        // gives dpToPx(48).
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.titleView.getLayoutParams();
        lp.height = ViewUtils.dpToPx(tall ? 56.0f : 48.0f);

        holder.titleView.setText(title);

        // A null lockState counts as public, so no icon shows. Otherwise the lock is tinted with
        // the theme's accent text colour and placed at the start edge, which is left in
        // left-to-right layouts and right in right-to-left ones.
        if ((null == lockState) || (lockState.categoryPublic))
            holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                            null, null, null, null);
        else
            {
            Drawable drawable = ViewUtils.getTintedDrawable(holder.itemView.getContext(),
                                                            R.drawable.ico_lock_locked,
                                                            ViewUtils.resolveThemeColor(holder.itemView.getContext(), 
                                                                                        R.attr.lansator_accentColorText));
            holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 
                                            null, null, null);
            }

        // Full opacity when isEnabled() is set, otherwise 60%.
        holder.titleView.setAlpha(isEnabled() ? 1f : 0.6f);
        }


    public static class OwnGalleryViewHolder extends RecyclerView.ViewHolder
        {
        public TextView titleView;


        public OwnGalleryViewHolder(View a_view)
            {
            super(a_view);
            titleView = (AppCompatTextView) a_view.findViewById(R.id.title);
            }
        }
    }
