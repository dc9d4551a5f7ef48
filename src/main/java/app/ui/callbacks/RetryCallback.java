/*
 * Any Volley error on the image request makes the FeedProfileImageView fall back to its default
 * image through applyDefaultImage.
 */
package app.ui.callbacks;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.beltevik.lansator.views.widgets.FeedProfileImageView;

public class RetryCallback implements Response.ErrorListener {

  public final FeedProfileImageView imageView;

  public RetryCallback(FeedProfileImageView imageView) {
    this.imageView = imageView;
  }

  @Override public void onErrorResponse(VolleyError error) {
    imageView.applyDefaultImage();
  }
}
