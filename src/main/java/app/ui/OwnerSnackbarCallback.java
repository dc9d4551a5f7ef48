/*
 * Snackbar callback that moves the owner's footerView out of the snackbar's way: when shown, the
 * footer's bottom padding animates up by an amount derived from the navigation bar height, and
 * when dismissed it animates back to zero. Both animations take 100 ms, and each override then
 * hands the event to the base Callback.
 */
package app.ui;

import app.util.AppUtils;
import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.util.ViewUtils;

public class OwnerSnackbarCallback extends Snackbar.Callback {

  public final FullscreenFragment owner;

  public OwnerSnackbarCallback(FullscreenFragment owner) {
    this.owner = owner;
  }

  private static final int ANIM_TIME = 100;

  @Override public void onDismissed(Snackbar snackbar, int event) {
    // The padding returns to zero on every kind of dismissal, whatever event code is passed.
    AppUtils.animateBottomPadding(owner.footerView, ViewUtils.dpToPx(0.0f), ANIM_TIME);
    super.onDismissed(snackbar, event);
  }

  @Override public void onShown(Snackbar snackbar) {
    final View parent = owner.footerView;
    Context context = snackbar.getContext();
    int height = ViewUtils.getNavigationBarHeight(context);

    // The offset doubles when a navigation bar is present: with a height of 48 px the padding
    // becomes 96 px, otherwise 48 px.
    final int offset = (ViewUtils.hasNavigationBar(context)) ? 2 * height : height;
    AppUtils.animateBottomPadding(parent, offset, ANIM_TIME);

    super.onShown(snackbar);
  }
}
