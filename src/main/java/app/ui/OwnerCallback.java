/*
 * Snackbar callback that passes its stored fragment to FullscreenFragment.followUser when the
 * action is tapped; dismissal does nothing.
 */
package app.ui;

import app.util.SnackbarHelper;

public class OwnerCallback implements SnackbarHelper.SnackbarCallback {

  public final FullscreenFragment owner;

  public OwnerCallback(FullscreenFragment owner) {
    this.owner = owner;
  }

  @Override public void onDismiss() {
  }

  @Override public void onAction() {
    FullscreenFragment.followUser(owner);
  }
}
