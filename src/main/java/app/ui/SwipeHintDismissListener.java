/*
 * Volley error listener: on any failed request it marks the fragment's lansator owner as not
 * followed, and the error itself is ignored.
 */
package app.ui;

public class SwipeHintDismissListener implements com.android.volley.Response.ErrorListener {
  public final FullscreenFragment fragment;

  @Override
  public void onErrorResponse(com.android.volley.VolleyError error) {
    this.fragment.lansator.owner.setFollowed(false);
  }

  public SwipeHintDismissListener(FullscreenFragment fullscreenFragment) {
    this.fragment = fullscreenFragment;
  }
}
