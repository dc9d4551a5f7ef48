/*
 * Backs a search result list that shows either plain text rows or user rows with follow controls.
 * Items arrive through the two add overloads into separate lists, and getCount, getItem and isHash
 * all check the string list first, so getView draws text rows whenever any string exists and user
 * rows otherwise. A user row loads a circular thumbnail, shows the verified mark and the follow or
 * unfollow control, and a tap flips the controls, sends a subscribe request through the app's user
 * service and updates the item's following flag. The add and clear overrides do not call super, so
 * ArrayAdapter's own storage stays empty and only these two lists drive the view.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists either plain strings (hashtag results) or users, never a mix: whenever any string is
 * present, the user list is not used for counting or text. Each instance has its own lists.
 */
public class ChannelsSearchAdapter extends ArrayAdapter<String> {

    // Fields
    private Context context;
    private int layoutR;
    private List<String> list = null;
    private List<FeedUserItem> userList = null;


    public ChannelsSearchAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        this.context = context;
        layoutR = layoutResourceId;
        list = new ArrayList<>();
        userList = new ArrayList<>();
    }

    /**
     * actually fire the subscription request
     * @param user user feed item w/ follow request
     * @param action follow or unfollow
     */
    final void doFollow(final FeedUserItem user, final boolean action) {
        // Both callbacks are empty, so the row and the item keep whatever state the click handler
        // already set, regardless of the server's answer.
        AppController.getInstance().getUserService()
                .subscribeToUser(user.getUserName(), action, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * True when there are strings, which take precedence as in getCount. getView uses this to pick
     * the plain-text row.
     */
    public boolean isHash() {
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    public void add(FeedUserItem object) {
        userList.add(object);
    }

    @Override
    public void add(String object) {
        list.add(object);
    }

    @Override
    public void clear() {
        list.clear();
        userList.clear();
    }

    @Override
    public int getCount() {
        // For example, 2 strings and 5 users give 2, 0 strings and 5 users give 5, and both lists
        // empty give 0.
        return (list.size()>0) ? list.size() : (userList.size()>0) ? userList.size() : 0;
    }


    @Override
    public String getItem(int position) {
        // With both lists empty this returns an empty string, but a position past the size of the
        // list in use throws IndexOutOfBoundsException from get.
        return (list.size()>0) ? list.get(position) : (userList.size()>0) ? userList.get(position).getDisplayName() : "";
    }

    public FeedUserItem getUser(int position) {
        // Reads the user list directly, so in string mode, or with a position out of range, this
        // throws instead of falling back.
        return  userList.get(position);
    }

    public String getUserName(int position) {
        return userList.get(position).getUserName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // A recycled row is reused as is, and only a missing one is inflated from the layout given
        // to the constructor.
        if (convertView == null) {
            try {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutR, parent, false);
            } catch (NullPointerException e) {
                DLog.printErrorWithStackTrace(e);
                // Here row is still the null convertView, so a failed inflation returns null to
                // the list.
                return row;
            }
        }

        // A NullPointerException anywhere in binding, such as from a null user field, is logged
        // below and the partly filled row is still returned.
        try {
            TextView txtTitle = (TextView) ViewHolder.get(row, R.id.name);
            TextView txtDispName = (TextView) ViewHolder.get(row, R.id.displayName);
            ImageView imageItem = (ImageView) ViewHolder.get(row, R.id.profile_pic);
            final View unfollowView = ViewHolder.get(row,R.id.unfollow_view);
            final View followView = ViewHolder.get(row,R.id.follow_view);
            final View verfiedView = ViewHolder.get(row,R.id.verified_img);
            if (isHash()) {
                imageItem.setVisibility(View.GONE);
                // INVISIBLE keeps the controls' space in the layout, while GONE on the image and
                // display name removes theirs.
                verfiedView.setVisibility(View.INVISIBLE);
                unfollowView.setVisibility(View.INVISIBLE);
                followView.setVisibility(View.INVISIBLE);
                txtTitle.setText(getItem(position));
                txtDispName.setVisibility(View.GONE);
            } else {
                imageItem.setVisibility(View.VISIBLE);
                // A recycled row may come from the text branch, which hid the image, so visibility
                // is restored before binding.
                txtTitle.setVisibility(View.VISIBLE);
                // get user details
                final FeedUserItem user = getUser(position);
                ImageHelper.loadCircleImage(context, user.getThumb(), imageItem);
                if (user.isVerified()) {
                    verfiedView.setVisibility(View.VISIBLE);
                } else {
                    verfiedView.setVisibility(View.INVISIBLE);
                }
                // The display name shows when it is empty or differs from the user name, for
                // example "Ann" with user "ann" shows it, while "ann" with "ann" hides it; a null
                // display name throws here.
                if (user.getDisplayName().isEmpty() || !user.getDisplayName().equals(user.getUserName())) {
                    txtDispName.setVisibility(View.VISIBLE);
                    txtDispName.setText(user.getDisplayName());
                } else {
                    txtDispName.setVisibility(View.GONE);
                }
                txtTitle.setText(user.getUserName());
                if (user.areYouFollowing()) {
                    unfollowView.setVisibility(View.VISIBLE);
                    followView.setVisibility(View.INVISIBLE);
                } else {
                    unfollowView.setVisibility(View.INVISIBLE);
                    followView.setVisibility(View.VISIBLE);
                }
                // Runs after the follow state so it overrides both controls when the row is the
                // signed-in user.
                if (user.getUserName().equals(AppController.getInstance().getUsernameFromPreferences())) { // make sure you can't follow yourself
                    unfollowView.setVisibility(View.INVISIBLE);
                    followView.setVisibility(View.INVISIBLE);
                }
                // follow view click listener
                followView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        followView.setVisibility(View.INVISIBLE);
                        unfollowView.setVisibility(View.VISIBLE);
                        // The controls are flipped before the request is sent and the flag is set
                        // after, so the row changes at once.
                        doFollow(user, true);
                        user.setYouFollowing(true);
                    }
                });
                // unfollow view click listener
                unfollowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        followView.setVisibility(View.VISIBLE);
                        unfollowView.setVisibility(View.INVISIBLE);
                        doFollow(user, false);
                        user.setYouFollowing(false);
                    }
                });
            }
        } catch (NullPointerException e) {
            DLog.printErrorWithStackTrace(e);
        }


        return row;
    }
}
