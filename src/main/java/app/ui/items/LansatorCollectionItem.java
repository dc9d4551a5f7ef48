/*
 * Binds a GalleryItem into the shared tile that LansatorItem inflates. A pinned model becomes an
 * "add" tile: a padded, themed placeholder with a tinted plus icon, no badge and an empty
 * description. Other models get a picture, one badge icon chosen by priority and a post-count
 * description. The picture is a Glide thumbnail when there is no owner; otherwise it is a lansator
 * load whose request is saved for unbindView. Both paths set the title, and each path resets the
 * placeholder padding and badge visibility, because holders are recycled across pinned and normal
 * tiles.
 */
package app.ui.items;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.config.FeatureFlags;
import app.model2.GalleryItem;
import app.util.MediaUtils;
import app.util.ViewUtils;

import com.bumptech.glide.DrawableTypeRequest;

import com.beltevik.lansator.R;

import app.util.AppUtils;

import java.util.List;

/**
 * Collection tile. It shares LansatorItem's layout; getType returns an id resource that tells it
 * apart from LansatorChannelItem.
 */
public class LansatorCollectionItem extends LansatorItem<GalleryItem, LansatorCollectionItem> {

    public LansatorCollectionItem(GalleryItem item) {
        super(item);
    }

    @Override
    public int getType() {
        return R.id.lansator_collection_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        LansatorViewHolder holder = (LansatorViewHolder) viewHolder;
        holder.itemView.setSelected(isSelected());
        Context context = holder.itemView.getContext();

        if (AppUtils.isValidContext(context)) {
            GalleryItem item = getModel();
            if (item.pinned) {
                // Pinned entry shows an "add" icon instead of a lansator.
                int padding = ViewUtils.getScreenWidth(context) / 2 / 3;
                holder.lansatorView.setPlaceHolder(new ColorDrawable(ViewUtils.resolveThemeColor(
                        context, R.attr.lansator_group_background)));
                holder.lansatorView.getPlaceHolder().setPadding(padding, padding, padding, padding);
                holder.lansatorView.getPlaceHolder()
                        .setBackgroundColor(ViewUtils.resolveThemeColor(
                                context, R.attr.lansator_group_background));
                holder.lansatorView.getPlaceHolder()
                        .setImageDrawable(ViewUtils.getTintedDrawable(context,
                                R.drawable.ico_add,
                                ViewUtils.resolveThemeColor(context, R.attr.lansator_icon)));
                holder.badgeContainer.setVisibility(View.GONE);
                // Clearing the description stops a recycled holder from showing a previous tile's
                // count.
                holder.descriptionView.setText("");
            } else {
                holder.lansatorView.setGyroEnabled(FeatureFlags.useGyroForVisualization);
                // Removes any padding a pinned bind left on this holder.
                holder.lansatorView.getPlaceHolder().setPadding(0, 0, 0, 0);

                // With no owner a static thumbnail goes into the placeholder. Otherwise the owner
                // is loaded as a lansator, and the request is kept so b can clear it.
                if (TextUtils.isEmpty(item.getOwner())) {
                    // The placeholder is reset to a flat theme color before the thumbnail load, so
                    // the holder's earlier image is not shown while it loads.
                    holder.lansatorView.setPlaceHolder(new ColorDrawable(ViewUtils.resolveThemeColor(context, R.attr.lansator_group_background)));
                    DrawableTypeRequest<String> builder = Glide.with(context).load(
                            item.getThumb());
                    builder.centerCrop();
                    builder.placeholder(new ColorDrawable(ViewUtils.resolveThemeColor(context, R.attr.lansator_group_background)));
                    builder.into(holder.lansatorView.getPlaceHolder());
                } else {
                    // Without a cover, the placeholder keeps whatever it held before this bind.
                    if (item.getCover() != null) {
                        holder.lansatorView.setPlaceHolder(item.getCover().bitmap);
                    }
                    holder.imageRequest = holder.imageLoader.load(item.getOwner()).intoView(holder.lansatorView);
                }
                // Collection tiles never use the badge's text; only its icon is shown.
                holder.badgeView.setVisibility(View.GONE);
                // Badge priority is live wallpaper first, then a uid starting with "echo@", then
                // no badge for public categories, otherwise a lock. For example, a private "echo@"
                // collection gets the echo icon, not the lock.
                if (item.isLiveWallpaper()) {
                    holder.badgeIcon.setVisibility(View.VISIBLE);
                    holder.badgeIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ico_image, ViewUtils.resolveThemeColor(context, R.attr.lansator_accentColorText)));
                    holder.badgeContainer.setVisibility(View.VISIBLE);
                } else if (item.uid.startsWith("echo@")) {
                    holder.badgeIcon.setVisibility(View.VISIBLE);
                    holder.badgeIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ico_echo, ViewUtils.resolveThemeColor(context, R.attr.lansator_accentColorText)));
                    holder.badgeContainer.setVisibility(View.VISIBLE);
                } else if (item.categoryPublic) {
                    holder.badgeContainer.setVisibility(View.GONE);
                } else {
                    holder.badgeIcon.setVisibility(View.VISIBLE);
                    holder.badgeIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ico_lock_filled, ViewUtils.resolveThemeColor(context, R.attr.lansator_accentColorText)));
                    holder.badgeContainer.setVisibility(View.VISIBLE);
                }

                int fyuses = item.fyuses;

                // The label is singular only for exactly one. For example, 1 gives the formatted
                // count plus m_USERCELL_POST, and 5 gives the count plus m_FYUSES; zero or less
                // shows an empty line.
                if (fyuses > 0) {
                    holder.descriptionView.setText(new StringBuilder()
                            .append(MediaUtils.formatBytesShort(fyuses)).append(" ")
                            .append(context.getString(fyuses == 1 ? R.string
                                    .m_USERCELL_POST
                                    : R.string.m_FYUSES)).toString());
                } else {
                    holder.descriptionView.setText("");
                }
            }
            // Set after both branches, so pinned and normal tiles alike show the model's title.
            holder.titleView.setText(item.title);
        }
    }
}
