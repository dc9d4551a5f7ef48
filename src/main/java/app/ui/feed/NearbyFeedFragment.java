/*
 * Shows a feed of records near a location given in the fragment arguments. On resume it sends row
 * options with a back button and a fixed title, and a tap on that title scrolls the list to the
 * top. Each page request passes latitude, longitude and radius from the arguments, plus page size,
 * an item offset and the top and bottom slots, to the geo feed call, and then hands the call to
 * parseFeedResponse.
 */
package app.ui.feed;

import okhttp3.ResponseBody;
import retrofit2.Call;

import android.view.View;

import app.api.ApiClient;
import app.api.DataApi;
import app.model2.LansatorRecord;
import app.model2.Result;
import app.share.RowOptions;
import app.task.PagedLoader;
import app.util.ViewUtils;

import com.beltevik.lansator.R;


public class NearbyFeedFragment extends BaseFeedFragment {

  @Override
  public void onResume() {
    super.onResume();
    if (callback != null) {
      final RowOptions options = new RowOptions();
      options.setShowBack(true);
      options.reset();
      options.title = getString(R.string.m_FYUSES_AROUND_YOUR_LOCATION);
      options.onTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ViewUtils.scrollToTop(recyclerView);
        }
      };
      callback.onOptionsChanged(options);
    }
  }

  public String getLatitude() {
    return getArguments().getString("BUNDLE_LAT");
  }

  public String getLongitude() {
    return getArguments().getString("BUNDLE_LNG");
  }

  public Integer getRadius() {
    // Bundle.getInt returns 0 when BUNDLE_RAD is absent, so the request then carries radius 0. The
    // result is boxed here and unboxed again in loadPage.
    return getArguments().getInt("BUNDLE_RAD");
  }

  @Override
  public PagedLoader.PageProvider<LansatorRecord> createLoader(int loaderId) {
    return new PagedLoader.PageProvider<LansatorRecord>() {
      @Override
      public Result<LansatorRecord> loadPage(PagedLoader.PageState pageState) {
        DataApi api = ApiClient.getInstance().dataApi;
        // The offset counts items, not pages: pageIndex 2 with pageSize 20 asks for items starting
        // at 40.
        Call<ResponseBody> call = api.getGeoFeed(
            getLatitude(),
            getLongitude(),
            getRadius().intValue(),
            pageState.pageSize,
            pageState.pageIndex * pageState.pageSize,
            getTopSlot(),
            getBottomSlot());
        return parseFeedResponse(call);
      }
    };
  }
}
