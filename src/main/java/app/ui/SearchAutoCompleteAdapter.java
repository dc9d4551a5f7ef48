/*
 * Autocomplete adapter that keeps its own list of users rather than the ArrayAdapter's strings.
 * getCount and getView read items, getItem turns a user into a mention token, and clear empties
 * only items. Filtering returns the whole list unchanged for any non-null text. publishResults
 * refreshes only while filterEnabled is set and there are results, and invalidates otherwise.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.feed2.AppLog;
import app.util.AppUtils;
import app.model2.FeedUserItem;

import com.beltevik.lansator.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    public Context context;
    public int layoutResId;

    /**
     * Kept free of duplicate userName values by addItem.
     */
    public List<FeedUserItem> items;

    public boolean filterEnabled = false;

    public SearchAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);

        this.context = context;
        layoutResId = resource;

        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        // A user with userName "x1" and displayName "X" gives "@[x1~X]]". An empty list gives an
        // empty string for any position.
        if (items.size() > 0) {
            return "@[" + items.get(position).userName
                    + "~" + items.get(position).displayName
                    + "]]";
        }

        return "";
    }

    @Override
    public void clear() {
        items.clear();
    }

    /**
     * A linear scan skips any user whose userName is already present, so the first one added wins.
     */
    public void addItem(FeedUserItem item) {
        if (items.size() > 0) {

            for (int i = 0; i < items.size(); i ++) {
                String name = items.get(i).userName;
                if (name.equals(item.userName)) {
                    return;
                }
            }
        }

        items.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Any binding failure is only logged, and the view is returned possibly unbound, or null
        // if inflation failed.
        try {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutResId, parent, false);
            }

            TextView autoCompleteResult = view.findViewById(R.id.autoCompleteResult);
            ImageView profileImage = view.findViewById(R.id.search_profile_image);

            FeedUserItem item = items.get(position);

            AppUtils.loadImage(context, item.thumb, profileImage, ContextCompat.getDrawable(context, R.drawable.img_profilethumb));

            autoCompleteResult.setText(item.displayName);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        return view;
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;

        // Turning filtering off also drops every stored user.
        if (!enabled) {
            items.clear();
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, so publishResults invalidates the list.
                if (constraint != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                }

                return filterResults;
            }

            @Override
            public void publishResults(CharSequence contraint, FilterResults results) {
                if (filterEnabled && results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return filter;
    }
}
