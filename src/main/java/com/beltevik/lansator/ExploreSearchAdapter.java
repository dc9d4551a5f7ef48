/*
 * Backs a list of search results that hold either plain strings or user items, kept in two
 * separate lists of its own. Whenever the string list has entries it decides the count, the item
 * text and the row layout. Otherwise the user items supply a display name and a circular
 * thumbnail. Callers fill one list through the add overloads and empty both with clear, which
 * override the ArrayAdapter methods without calling super, so the ArrayAdapter's own storage stays
 * untouched.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ExploreSearchAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> list;
    private List<FeedUserItem> userList;
    /**
     * Layout resource inflated for each row that getView cannot recycle.
     */
    private int layoutR;

    /**
     * Constructing an adapter creates its own lists and layout, separate from every other instance.
     */
    public ExploreSearchAdapter(Context context, int layout) {
        super(context, layout);
        this.context = context;
        layoutR = layout;
        list = new ArrayList<String>();
        userList = new ArrayList<>();
    }


    public void add(FeedUserItem object) {
        userList.add(object);
    }

    public void add(String object) {
        list.add(object);
    }


    public void clear() {
        list.clear();
        userList.clear();
    }

    public int getCount() {
        // Strings win whenever any exist, and user items count only when the string list is empty:
        // with 2 strings and 5 users the count is 2.
        return list.size() > 0 ? list.size() : userList.size() > 0 ? userList.size() : 0;
    }

    public String getItem(int i) {
        // Uses the same precedence as getCount, so a position always indexes the list that the
        // count came from.
        return list.size() > 0 ? list.get(i) : userList.size() > 0 ? userList.get(i).getDisplayName() : "";
    }

    public FeedUserItem getUser(int i) {
        return userList.get(i);
    }

    public String getUserName(int i) {
        return userList.get(i).getUserName();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            // Inflates only when no recycled row is passed in; attachToRoot false leaves adding
            // the row to the list view.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutR, parent, false);
            }
            TextView textView = (TextView) ViewHolder.get(row, R.id.textView);
            ImageView imageView = (ImageView) ViewHolder.get(row, R.id.imageView);

            // String mode hides the image, and user mode shows it again, because a recycled row
            // may come from either mode.
            if (list.size() > 0) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                FeedUserItem userItem = getUser(position);
                ImageHelper.loadCircleImage(context, userItem.getThumb(), imageView);
            }


            textView.setText(getItem(position));

        } catch (Exception e) {
            // Any failure while binding is logged, and the row is still returned, possibly only
            // partly filled.
            DLog.printErrorWithStackTrace(e);
        }
        return row;

    }

    public boolean isHash() {
        // True only in string mode, with at least one string and no user items.
        if (list.size() > 0 && userList.size() < 1) {
            return true;
        } else {
            return false;
        }
    }

}
