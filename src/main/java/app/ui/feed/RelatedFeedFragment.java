/*
 * Shows records similar to one record, whose id comes from the BUNDLE_LANSATOR argument. On resume
 * it sends row options with a back button and the logo, and a tap on the title scrolls the list to
 * the top. Each page asks the similar-items call for pageSize items starting at pageIndex *
 * pageSize. Endless scrolling is switched off.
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


/**
 * Related to Fyuses feed fragment.
 */
public class RelatedFeedFragment extends BaseFeedFragment {


  @Override
  public void onResume() {
    super.onResume();
    if (callback != null) {
      final RowOptions options = new RowOptions();
      options.setShowBack(true);
      options.reset();
      options.setShowLogo(true);
      options.onTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          ViewUtils.scrollToTop(recyclerView);
        }
      };
      callback.onOptionsChanged(options);
    }
  }


  @Override
  public boolean useEndlessScroll() {
    return false;
  }

  public String getLansatorId() {
    // getString returns null when BUNDLE_LANSATOR is missing, and that null is passed to the API
    // unchanged.
    return getArguments().getString("BUNDLE_LANSATOR");
  }

  @Override
  public PagedLoader.PageProvider<LansatorRecord> createLoader(int loaderId) {
    return new PagedLoader.PageProvider<LansatorRecord>() {
      @Override
      public Result<LansatorRecord> loadPage(PagedLoader.PageState pageState) {
        DataApi api = ApiClient.getInstance().dataApi;
        // The offset counts items: page 1 with size 30 starts at item 30.
        Call<ResponseBody> call = api.getSimilarFyuses(getLansatorId(), pageState.pageSize, pageState.pageIndex * pageState.pageSize);
        return parseFeedResponse(call);
      }
    };
  }
}
