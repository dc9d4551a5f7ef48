/*
 * Shows venues as list rows, each with a name and an address. The list is owned by the caller:
 * VenueSearchFragment changes the same list object and then calls notifyDataSetChanged. The
 * superclass receives no items, so the overridden getCount and getItem read venues instead.
 */
package app.location.providers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppUtils;

import com.beltevik.lansator.R;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.List;

public class VenueAdapter extends ArrayAdapter{
    public List<CompactVenue> venues;
    public Activity activity;
    public LayoutInflater inflater;

    public VenueAdapter(Activity activity, List<CompactVenue> result) {
        super(activity, R.layout.location_item);
        venues = result;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list would throw here, so callers must pass a non-null list.
        return venues.size();
    }

    @Override
    public Object getItem(int position) {
        return venues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // The inflater is fetched once, on the first row.
        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // A recycled convertView keeps the previous row's text, so both fields below are always
        // overwritten.
        if (itemView == null) {
            itemView = inflater.inflate(
                    R.layout.location_item, parent,false);
        }

        CompactVenue tmpResult = venues.get(position);
        AppCompatTextView name = (AppCompatTextView) AppUtils.findView(itemView,R.id.name);
        boolean hasName = false;
        if(tmpResult != null) {
            try {
                name.setText(AppUtils.getVenueName(tmpResult));
                hasName = true;
            } catch (NullPointerException ex) {
                hasName = false;
            }
        }
        if(!hasName) {
            name.setText("");
        }

        AppCompatTextView address = (AppCompatTextView) AppUtils.findView(itemView, R.id.location);
        boolean hasAddress = false;
        if(tmpResult != null && tmpResult.getLocation() != null) {
            String venueAddress = tmpResult.getLocation().getAddress();
            if (venueAddress != null) {
                address.setText(venueAddress);
                hasAddress = true;
            }
        }
        if (!hasAddress) {
            // A venue with no location or no address shows "-".
            address.setText("-");
        }

        return itemView;
    }
}
