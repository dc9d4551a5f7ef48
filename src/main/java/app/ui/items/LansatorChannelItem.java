/*
 * Binds a ChannelItem into the shared tile whose holder comes from LansatorItem. Inside a valid
 * context, bindView first picks the picture source: either a Glide thumbnail, or a lansator load
 * whose request is stored on the holder for unbindView to clear. It then sets the title, an
 * "@"-prefixed description for gallery channels that have a user, a gallery-count badge on the
 * right, and a lansator-count badge on the left. The description and both badge containers are set
 * to VISIBLE or GONE on every bind, so a recycled holder never keeps another channel's values.
 */
package app.ui.items;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.config.FeatureFlags;
import app.model2.ChannelItem;
import app.util.MediaUtils;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.bumptech.glide.DrawableTypeRequest;

import com.beltevik.lansator.R;

import app.util.AppUtils;

import java.util.List;

/**
 * Channel tile. It shares LansatorItem's layout, but getType returns an id resource rather than a
 * layout, which keeps it apart from LansatorCollectionItem.
 */
public class LansatorChannelItem extends LansatorItem<ChannelItem, LansatorChannelItem> {

    public LansatorChannelItem(ChannelItem item) {
        super(item);
    }

    @Override
    public int getType() {
        return R.id.lansator_channel_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        LansatorViewHolder holder = (LansatorViewHolder) viewHolder;
        holder.itemView.setSelected(isSelected());
        Context context = holder.itemView.getContext();

        // When AppUtils.isValidContext rejects the context, nothing is bound and the holder keeps
        // its previous content.
        if (AppUtils.isValidContext(context)) {
            ChannelItem item = getModel();
            // With no subtitle a static thumbnail goes into the placeholder. Otherwise the
            // subtitle is loaded as a lansator, and the request is kept so b can clear it.
            if (TextUtils.isEmpty(item.subtitle)) {
                DrawableTypeRequest<String> builder = Glide.with(context).load(
                        item.thumbUrl);
                builder.centerCrop();
                // The placeholder is a flat color resolved from the current theme and is shown
                // until the thumbnail arrives.
                builder.placeholder(new ColorDrawable(ViewUtils.resolveThemeColor( context, R.attr.lansator_group_background)));
                builder.into(holder.lansatorView.getPlaceHolder());
            } else {
                // Gyro use follows a global feature flag, which is read again on each bind.
                holder.lansatorView.setGyroEnabled(FeatureFlags.useGyroForVisualization);
                // Without a kind, the placeholder is left unchanged for this bind.
                if (item.kind != null) {
                    holder.lansatorView.setPlaceHolder(item.kind.bitmap);
                }
                holder.imageRequest = holder.imageLoader.load(item.subtitle).intoView(holder.lansatorView);
            }
            holder.titleView.setText(item.title);

            // The description line is shown only when gallery is true and user is non-null. For
            // example, gallery true with user null hides it.
            if (!item.gallery || item.user == null) {
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                holder.descriptionView.setText(
                        StringUtil.newBuilder("@").append(item.description).toString());
                holder.descriptionView.setVisibility(View.VISIBLE);
            }

            // A count of zero or below hides the right badge entirely.
            if (item.galleryCount > 0) {
                holder.badgeContainer.setVisibility(View.VISIBLE);
                holder.badgeView.setText(MediaUtils.formatBytesShort(item.galleryCount));
            } else {
                holder.badgeContainer.setVisibility(View.GONE);
            }

            if (item.lansatorCount > 0) {
                holder.leftBadgeContainer.setVisibility(View.VISIBLE);
                // The left badge loses its background and is re-anchored from the parent's top to
                // just above bottom_container. The rule change is applied through setLayoutParams
                // so that the next layout pass picks it up.
                holder.leftBadgeContainer.setBackground(null);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftBadgeContainer.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ABOVE, R.id.bottom_container);
                holder.leftBadgeContainer.setLayoutParams(params);
                holder.leftBadgeView.setVisibility(View.VISIBLE);
                holder.leftBadgeView.setText(MediaUtils.formatBytesShort(item.lansatorCount));
                // The icon is re-tinted with the theme's overlay text color on each bind.
                holder.leftBadgeIcon.setImageDrawable(ViewUtils.getTintedDrawable(context,
                        R.drawable.ico_lansator_filled, ViewUtils.resolveThemeColor(context, R.attr.lansator_image_overlay_text)));
            } else {
                holder.leftBadgeContainer.setVisibility(View.GONE);
            }
        }
    }
}
