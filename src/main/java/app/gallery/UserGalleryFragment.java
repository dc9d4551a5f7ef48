/*
 * Feed of one user's posts, loaded from the data API page by page for the user id held in the
 * fragment arguments. Each response is turned into records by the parent's parseFeedResponse, and
 * CarrierRef events reach the parent only when the shown user is the signed-in user.
 */
package app.gallery;

import okhttp3.ResponseBody;
import retrofit2.Call;

import app.api.ApiClient;
import app.model.CarrierRef;
import app.model2.LansatorRecord;
import app.model2.Result;
import app.share.ActionListener;
import app.task.PagedLoader;
import app.ui.feed.LiveWallpaperFeedFragment;

import com.beltevik.lansator.AppController;

public class UserGalleryFragment extends LiveWallpaperFeedFragment implements ActionListener {

    /**
     * Galleries of other users ignore the event, so only the signed-in user's own feed reacts to
     * it.
     */
    @Override public void onEvent(CarrierRef event) {
        if (AppController.userProfile.username.equals(getUserId())) {
            super.onEvent(event);
        }
    }

    public String getUserId() {
        // Reads the user id from the bundle returned by getArguments().
        return getArguments().getString("BUNDLE_USER_ID");
    }

    /**
     * Empty, so this feed shows no options panel.
     */
    @Override public void showOptionsPanel() {
    }

    @Override
    public PagedLoader.PageProvider<LansatorRecord> createLoader(int pageRef) {
        return new PagedLoader.PageProvider<LansatorRecord>() {
            @Override public Result<LansatorRecord> loadPage(PagedLoader.PageState pageState) {
                Integer offset = null;
                Long lastTimestamp = null;
                Integer limit = pageState.pageSize;
                // continue after the previous page's timestamp when there is one
                if (pageState.page != null && pageState.page.timestamp != null && pageState.page.timestamp > 0) {
                    offset = null;
                    lastTimestamp = pageState.page.timestamp;
                } else {
                    // Without a usable timestamp the request pages by offset, for example page
                    // size 20 at index 2 asks from offset 40 with no timestamp.
                    offset = pageState.pageSize * pageState.pageIndex;
                    limit = pageState.pageSize;
                }
                // The limit is always the page size; the offset and the timestamp are never both
                // set.
                final Call<ResponseBody> call = ApiClient.getInstance().dataApi.getUserFeed(
                        getUserId(), limit, offset, lastTimestamp, getTopSlot(), getBottomSlot(), null);
                return parseFeedResponse(call);
            }
        };
    }

}
