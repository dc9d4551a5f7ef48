/*
 * Header variant of the match card. The base binding runs and then the match button is hidden, and
 * the card is sized as one centered or full-width card rather than a grid cell.
 */
package app.ui.feed2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import app.model2.LansatorRecord;

import com.beltevik.lansator.R;

import java.util.List;

public class FeedMatchHeaderItem extends FeedMatchItem {

    public FeedMatchHeaderItem(LansatorRecord data) {
        super(data);
    }

    public int getType() {
        return R.id.feed_match_header;
    }

    @Override
    public ItemSize computeItemSize(Context context, boolean portrait) {
        ItemSize result = new ItemSize();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;

        if (portrait) {
            final double aspect = 0.5633802816901409; // portrait width / height
            // On a 1080 px screen the width is 540 and the height is (int)(540 / 0.5633…) = 958.
            // Each side margin is 270, which centers the card.
            result.width = screenWidth / 2;
            result.height = (int) (result.width / aspect);
            result.horizontalMargin = (screenWidth - result.width)/2;
        } else {
            // At 1080 px the margin is 32, the width 1016, and the height (int)(1016 / 1.775) =
            // 572.
            result.horizontalMargin = (int)(screenWidth * 0.03);
            result.width = screenWidth - result.horizontalMargin * 2;
            result.height = (int) (result.width / 1.775); // landscape width / height
        }
        return result;
    }

    @Override
    public void bindMatchHolder(FeedMatchItem.MatchHolder holder, List list) {
        super.bindMatchHolder(holder, list);
        holder.matchButton.setVisibility(View.GONE);
    }
}
