/*
 * Landscape match card. It uses the base layout but has its own view type, and it sizes one
 * full-width card by the landscape ratio.
 */
package app.ui.feed2;

import android.content.Context;
import android.util.DisplayMetrics;

import app.model2.LansatorRecord;
import app.util.ViewUtils;

import com.beltevik.lansator.R;

public class FeedMatchLandscapeItem extends FeedMatchItem {

    public FeedMatchLandscapeItem(LansatorRecord data) {
        super(data);
    }

    public int getLayoutRes() {
        return R.layout.feed_match;
    }
    public int getType() {
        return R.id.feed_match_landscape;
    }


    @Override
    public ItemSize computeItemSize(Context context, boolean portrait) {
        ItemSize result = new ItemSize();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        // The portrait argument is not read, so every card of this type gets the landscape ratio.
        final double aspect = 1.775; // landscape width / height
        result.horizontalMargin = ViewUtils.dpToPx(2);
        result.width = screenWidth - result.horizontalMargin * 2;
        // At 1080 px, if dpToPx(2) returns 6, the width is 1068 and the height is (int)(1068 /
        // 1.775) = 601.
        result.height = (int) (result.width / aspect);

        return result;
    }
}
