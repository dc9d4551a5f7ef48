/*
 * Builds list rows from a list of ChannelItem, each showing a title, a thumbnail and a count that
 * appears only when positive. getView fetches the inflater once, reuses the row view it is given
 * or inflates a new one, fills it, and attaches a click listener. The click builds a Bundle and
 * calls segueWithArgs on the host activity, which must be a TabActivity. Gallery items also
 * install a GalleryItem as the static active gallery before the segue, while other items pass
 * their uid with '#' removed as a hashtag.
 */
package com.beltevik.lansator.explore;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.List;

/**
 * Adapter
 */
public class ChannelsAdapter extends BaseAdapter {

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
	public ChannelsAdapter(Activity context, List<ChannelItem> objectList) {


		// The list is held by reference in an instance field, so each ChannelsAdapter shows the list
		// it was constructed with.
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
		// Ids follow the position, not the item, so they change when the list is reordered.
		return i;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// The inflater is fetched on the first getView call and cached in the field for later
		// calls.
		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = inflater.inflate(R.layout.channel_item, parent, false);
		}

		final ChannelItem item = items.get(position);
		LatoTextView titleview = ViewHolder.get(view, R.id.channelitemtitle);
		ImageView imageview = ViewHolder.get(view, R.id.channelitemimageview);

		// Skips setText when a reused row already shows this title.
		if (!titleview.getText().equals(item.title)) {
			titleview.setText(item.title);
		}

        TextView fyusesText = ViewHolder.get(view, R.id.channelitemfyuses);
        if(item.fyuses > 0){
            // display
            fyusesText.setVisibility(View.VISIBLE);
            fyusesText.setText(IOHelper.humanReadableNumbers(item.fyuses));
        } else {
            // hide
            fyusesText.setVisibility(View.INVISIBLE);
        }

        ImageHelper.loadGlideImage(context, item.thumbURL, imageview);


		// The listener is replaced on every bind, so a reused row opens its current item and not
		// the one it showed before.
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
					fakeGalleryItem.setSubscribeable(item.subscribeable);
					fakeGalleryItem.setThumb(item.thumbURL);
					// This must run before segueWithArgs so the opened screen sees this item as
					// the active gallery.
					TabActivity.setActiveGalleryItem(fakeGalleryItem);

				} else {
					// hashtag or category
					bundle.putString("type","hashtag");
					// Every '#' is removed, e.g. "#travel" becomes "travel".
					bundle.putString("hashtag",item.uid.replace("#", ""));
				}

				//start the activity
				((TabActivity) context).segueWithArgs(bundle, item.uid);
			}
		});

		return view;
	}

}// ChannelsAdapter
