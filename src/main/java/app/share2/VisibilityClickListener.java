/*
 * Opens a two-item public/private chooser at the bottom of the screen and applies the choice to
 * the panel: the label text, its lock icon, the panel's isPublic flag and the activity's public
 * setting. The label's tag carries the chosen adapter position between taps, so the popup reopens
 * with the current choice selected.
 */
package app.share2;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.ui.callbacks.SimplePopupDialog;
import app.ui.items.SimpleDialogItem;
import app.util.ViewUtils;

import com.beltevik.lansator.R;

public class VisibilityClickListener implements View.OnClickListener {
	public final Drawable publicIcon;
	public final Drawable privateIcon;
	public final SharePanel panel;

	public void onClick(final View rootView) {
		final SimplePopupDialog<SimpleDialogItem> popup = new SimplePopupDialog<>(rootView.getContext(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(80.0F));
		popup.setTitleVisible(false);

		popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0 + rootView.getBottom());
		SimpleDialogItem[] dialogItems = new SimpleDialogItem[2];
		SimpleDialogItem publicItem = new SimpleDialogItem();
		publicItem.text = panel.activity.getString(R.string.m_PUBLIC).toUpperCase();
		publicItem.withIdentifier(1L);
		dialogItems[0] = publicItem;
		SimpleDialogItem privateItem = new SimpleDialogItem();
		privateItem.text = panel.activity.getString(R.string.m_PRIVATE).toUpperCase();
		privateItem.withIdentifier(2L);
		dialogItems[1] = privateItem;
		popup.adapter.add(dialogItems);

		// The tag is a position. SharePanel stores 0 for public and 1 for private, matching the
		// order of dialogItems, so a private panel preselects the second item.
		popup.adapterConfig.select(((Integer) panel.visibilityLabel.getTag()));
		popup.adapterConfig.withOnClickListener(new FastAdapter.OnClickListener() {
			public boolean onClick(View v, IAdapter holder, IItem item, int pos) {
				SimpleDialogItem selected = (SimpleDialogItem) item;
				panel.visibilityLabel.setTag(pos);
				panel.visibilityLabel.setText(selected.getText().toUpperCase());
				popup.dismiss();
				// Public is decided by identifier, not position: identifier 1 is the public item
				// and 2 the private one.
				panel.isPublic = selected.getIdentifier() == 1L;
				panel.visibilityLabel.setCompoundDrawables(
						SharePanel.isPublic(panel) ? publicIcon : privateIcon,
						null,
						null,
						null
				);
				if (panel.activity != null) {
					panel.activity.setPublic(SharePanel.isPublic(panel));
				}
				return false;
			}
		});
	}

	public VisibilityClickListener(SharePanel panel, Drawable publicIcon, Drawable privateIcon) {
		this.panel = panel;
		this.publicIcon = publicIcon;
		this.privateIcon = privateIcon;
	}
}
