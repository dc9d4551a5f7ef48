/*
 * Click handler that passes taps on the change-icon view to SharePanel.onChangeIconClicked, which
 * opens the panel's location menu.
 */
package app.share2;

import android.view.View;

public class ChangeIconClickListener implements View.OnClickListener {
	public final SharePanel panel;

	public ChangeIconClickListener(SharePanel panel) {
		this.panel = panel;
	}

	public void onClick(View view) {
		SharePanel.onChangeIconClicked(panel, view);
	}
}
