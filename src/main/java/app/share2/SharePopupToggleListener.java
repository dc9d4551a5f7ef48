/*
 * Toggles the share popup on each share-button tap: it is dismissed when showing and otherwise
 * shown at the bottom of the panel's root view. Taps do nothing while that view has no window.
 */
package app.share2;

import android.view.Gravity;
import android.view.View;

public class SharePopupToggleListener implements View.OnClickListener {
	public final SharePanel panel;

	public void onClick(View v) {
		if (panel.rootView != null && panel.rootView.isAttachedToWindow()) {
			if (panel.sharePopup.isShowing()) {
				panel.sharePopup.dismiss();
			}
			else {
				panel.sharePopup.showAtLocation(panel.rootView, Gravity.BOTTOM, 0, 0);
			}
		}
	}

	public SharePopupToggleListener(SharePanel panel) {
		this.panel = panel;
	}
}
