package app.ui.callbacks;

import app.net.n_2;
import app.net.s;

import com.beltevik.lansator.views.widgets.FeedProfileImageView;

public class RetryCallback implements n_2.b_2 {

  public final FeedProfileImageView imageView;

  public RetryCallback(FeedProfileImageView imageView) {
    this.imageView = imageView;
  }

  /**
   * The error is not inspected; every failure goes to the view's applyDefaultImage.
   */
  @Override public void a(s error) {
    imageView.applyDefaultImage();
  }
}
