/*
 * Handles a tap on a sharing app in the share popup. A selected item's icon is shown on the share
 * button and becomes the activity's share target, while a deselected one clears the icon. The
 * popup is closed in both cases.
 */
package app.share2;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.view.View;

import app.ui.items.ShareServiceItem;

public class PopupItemClickListener implements FastAdapter.OnClickListener {
	public final SharePanel panel;

	public boolean onClick(View v, IAdapter holder, IItem item, int pos) {
		ShareServiceItem shareItem = (ShareServiceItem) item;
		if (shareItem.isSelected()) {
			SharePanel.getShareIcon(panel).setImageDrawable(shareItem.getIcon());

			if (panel.activity != null) {
				panel.activity.setShareTarget(shareItem);
			}
		} else {
			SharePanel.getShareIcon(panel).setImageDrawable(null);
		}

		if (panel.sharePopup.isShowing()) {
			panel.sharePopup.dismiss();
		}

		return false;
	}

	public PopupItemClickListener(SharePanel panel) {
		this.panel = panel;
	}
}
