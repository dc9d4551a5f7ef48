/*
 * Builds text-only list rows from a list of ChannelItem, showing a title and a count that appears
 * only when positive. Rows are filled and wired the same way as in ChannelsAdapter, but the layout
 * has no image. When a gallery item is clicked, the GalleryItem placed as the active gallery gets
 * only a uid and the public flag; no thumbnail or subscribe flag is set. Clicks call segueWithArgs
 * on the host activity, so it must be a TabActivity.
 */
package com.beltevik.lansator.explore;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.List;

/**
 * Adapter
 */
public class HashtagsAdapter extends BaseAdapter {

	/**
	 * Get the current activity
	 */
	Activity context;


	private LayoutInflater inflater;
	// List of objects
	private List<ChannelItem> items;


	/**
	 * Constructor
	 */
	public HashtagsAdapter(Activity context, List<ChannelItem> objectList) {


		// Each HashtagsAdapter keeps its own list passed in, apart from
		// ChannelsAdapter's list.
		items = objectList;
		this.context = context;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids follow the position, so they are not stable when the list changes.
		return i;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// The inflater is created lazily and reused on later calls.
		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// A non-null view is a recycled row whose children are overwritten below.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_hashtag, parent, false);
		}

		final ChannelItem item = items.get(position);
		LatoTextView titleview = ViewHolder.get(view, R.id.channelitemtitle);

		// Avoids resetting the text when the recycled row already has this title.
		if (!titleview.getText().equals(item.title)) {
			titleview.setText(item.title);
		}

		TextView fyusesText = ViewHolder.get(view, R.id.channelitemfyuses);
		if (item.fyuses > 0) {
			// display
			fyusesText.setVisibility(View.VISIBLE);
			fyusesText.setText(IOHelper.humanReadableNumbers(item.fyuses));
		} else {
			// hide
			fyusesText.setVisibility(View.INVISIBLE);
		}



		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// build the bundle
				Bundle bundle = new Bundle();
				if (item.gallery){
					// treat it like a gallery
					bundle.putString("type","gallery");
					bundle.putString("uid",item.uid);

					// create a new fake gallery item and make it the active gallery
					GalleryItem fakeGalleryItem = new GalleryItem();
					fakeGalleryItem.setUid(item.uid);
					fakeGalleryItem.setCategoryPublic(true);
					// Set before the segue so the destination reads this as the active gallery.
					TabActivity.setActiveGalleryItem(fakeGalleryItem);

				} else {
					// hashtag or category
					bundle.putString("type","hashtag");
					// For example, "#food" becomes "food"; every '#' is stripped, not just a
					// leading one.
					bundle.putString("hashtag",item.uid.replace("#", ""));
				}

				//start the activity
				((TabActivity) context).segueWithArgs(bundle, item.uid);
			}
		});

		return view;
	}

}// HashtagsAdapter
