/*
 * Shows an explore channel as a collection row, reusing the layout, view type and holder of
 * BaseCollectionItem. bindView passes the thumbnail URL, a ColorDrawable in the theme's
 * primaryBackground color and the image view through a Glide call chain. It then sets the title
 * and shows or hides the owner line and the count badge from the model.
 */
package com.beltevik.lansator.item;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;

import java.util.List;

public class ChannelItem extends BaseCollectionItem<com.beltevik.lansator.explore.ChannelItem, ChannelItem> {

    public ChannelItem(com.beltevik.lansator.explore.ChannelItem item) {
        super(item);
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        Context context = holder.itemView.getContext();

        Glide.b(context)
                .a(getModel().thumbURL)
                .a()
                .a(new ColorDrawable(UIHelper.getThemeColor(context, R.attr.primaryBackground)))
                .a(holder.imageView);

        holder.title.setText(getModel().title);

        // If we are rendering a feed owned by an user.
        if (getModel().gallery && getModel().feedUserItem != null) {
            // The owner appears with an "@" prefix, for example "@name"; the else branch hides the
            // line so a recycled holder never keeps a previous row's owner.
            holder.description.setText("@" + getModel().owner);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Add total number of fyuses if available to count badge.
        if (getModel().fyuses > 0) {
            // A count of 0 or less hides the whole badge container, while a positive count is
            // formatted by IOHelper.humanReadableNumbers; both branches set visibility because
            // holders are reused.
            holder.badgeCotainer.setVisibility(View.VISIBLE);
            holder.badge.setText(IOHelper.humanReadableNumbers(getModel().fyuses));
        } else {
            holder.badgeCotainer.setVisibility(View.GONE);
        }
    }
}
