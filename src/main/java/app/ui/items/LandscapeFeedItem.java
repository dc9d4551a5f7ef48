package app.ui.items;

import android.view.View;
import android.widget.RelativeLayout;

import app.model2.LansatorRecord;

import com.beltevik.lansator.R;

public class LandscapeFeedItem extends FeedItem
    {
    public LandscapeFeedItem(LansatorRecord a_lansatorRecord)
        {
        super(a_lansatorRecord);
        }

    // The viewHolder used for this item
    public static class LandscapeViewHolder extends FeedItem.ViewHolder
        {
        public LandscapeViewHolder(View a_view)
            {
            super(a_view);
            // Screen width minus a 2% margin on each side, height from a fixed aspect ratio
            final int screenWidth = a_view.getContext().getResources().getDisplayMetrics().widthPixels;
            final int marginWidth = (int) (screenWidth * 0.02);
            final int objWidth = screenWidth - 2 * marginWidth;
            final int objHeight = (int) (objWidth / 1.2551470588235294);
            // This mutates the existing params, so cardView must already sit in a
            // RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            layoutParams.height = objHeight;
            layoutParams.width = objWidth;
            layoutParams.leftMargin = marginWidth;
            layoutParams.rightMargin = marginWidth;
            cardView.setLayoutParams(layoutParams);
            }
        }

    @Override
    public int getType()
        {
        return R.id.lansator_feed_landscape_item;
        }
    
    
    @Override
    public FeedItem.ViewHolder getViewHolder(View a_view)
        {
        return new LandscapeViewHolder(a_view);
        }
    }
