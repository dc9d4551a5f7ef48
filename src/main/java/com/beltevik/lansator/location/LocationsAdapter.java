/*
 * Shows a list of foursquare CompactVenue items, one row per venue, with a display name from
 * LocationUtils and the venue's street address. getView recycles convertView, fetches both text
 * views through ViewHolder.get and fills every field on each bind, so a reused row never keeps
 * text from its previous venue.
 */
package com.beltevik.lansator.location;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.ViewHolder;
import com.beltevik.lansator.util.LocationUtils;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.List;

public class LocationsAdapter extends ArrayAdapter {

    private List<CompactVenue> items;
    private Activity context;
    private LayoutInflater inflater;

    /**
     * The list is kept by reference and not handed to super, so getCount and getItem read it
     * directly; a null list makes getCount throw.
     */
    public LocationsAdapter(Activity context, List<CompactVenue> newsItems) {
        super(context, R.layout.location_list_item);
        items = newsItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched on the first getView and cached for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.location_list_item, parent, false);
        }

        CompactVenue item = items.get(position);

        LatoTextView mainText = (LatoTextView) ViewHolder.get(convertView, R.id.mainLocationText);
        if (item != null) {
            // A NullPointerException thrown while building the name shows a blank name instead of
            // failing the row.
            try {
                mainText.setText(LocationUtils.getLocationDisplayName(item));
            } catch (NullPointerException e) {
                mainText.setText("");
            }
        } else {
            mainText.setText("");
        }

        LatoTextView addressText = (LatoTextView) ViewHolder.get(convertView, R.id.addressText);
        // "-" is shown when the venue, its location or its address is null.
        if (item != null && item.getLocation() != null) {
            String address = item.getLocation().getAddress();
            if (address != null ) {
                addressText.setText(address);
            } else {
                addressText.setText("-");
            }
        } else {
            addressText.setText("-");
        }

        return convertView;
    }
}
