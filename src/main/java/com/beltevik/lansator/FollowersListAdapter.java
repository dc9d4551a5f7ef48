/*
 * Backs a list of users, each row showing a name, description, circular thumbnail, verified badge
 * and either a follow or an unfollow button. getView reuses recycled rows and resets every visible
 * element for the current FeedUserItem. A button click swaps the buttons at once, flips the item's
 * following flag, sends the change through doFollow and notifies the optional OnFollowingListener.
 * A thumbnail click opens the user's profile: through segueWithUser when the adapter's activity is
 * a TabActivity, or through an intent handed to doHashTap when the view sits in a
 * FeedFullScreenActivity.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.FeedFullScreenActivity;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.List;

/**
 * Adapter that displays a list of users with follow / unfollow buttons
 */
class FollowersListAdapter extends BaseAdapter {

    static final String TAG = FollowersListAdapter.class.getSimpleName();
    /**
     * Static, so every new adapter replaces the one instance shared by all adapters.
     */
    private static HashTags hashTags;

    //fields
    private LayoutInflater inflater;
    private List<FeedUserItem> commentItems;
    Activity context;
    OnFollowingListener listener;

    public FollowersListAdapter(Activity context, List<FeedUserItem> commentItems) {
        this.commentItems = commentItems;
        this.context = context;
        this.hashTags = new HashTags();

    }

    /**
     * Subscribes to or unsubscribes from the given user
     *
     * @param item the user
     * @param following true to follow, false to unfollow
     */
    final void doFollow(FeedUserItem item, final boolean following) {

        // The success response is ignored and errors are only logged. The buttons and flag set by
        // the click stay as they are whatever the server replies.
        AppController.getInstance().getUserService().subscribeToUser(item.getUserName(), following, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.i(TAG, "doFollow onErrorResponse " + error);
            }
        });
    }

    @Override
    public int getCount() {
        return commentItems.size();
    }

    @Override
    public Object getItem(int i) {
        return commentItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the list position as the id, so ids shift when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // The inflater is fetched from the activity on the first getView call and kept afterwards.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row keeps the previous user's state, which is why each element below is set
        // again on every call.
        if (view == null) {

            view = inflater.inflate(R.layout.followers_row, null);
        }

        //display item
        final FeedUserItem item = commentItems.get(i);

        TextView displayNameLabel = (TextView) ViewHolder.get(view, R.id.displayNameLabel);
        TextView followingDescription = (TextView) ViewHolder.get(view, R.id.followingDescription);
        final View remove = ViewHolder.get(view, R.id.followUserButton);
        final View add = ViewHolder.get(view, R.id.addUserButton);
        View badge = ViewHolder.get(view, R.id.badge);

        if (item.areYouFollowing()) {
            remove.setVisibility(View.VISIBLE);
            add.setVisibility(View.INVISIBLE);
        }
        else {
            remove.setVisibility(View.INVISIBLE);
            add.setVisibility(View.VISIBLE);
        }

        // The signed-in user's own row hides both buttons, overriding the choice above, so nobody
        // can follow themselves.
        if (item.getUserName().equals(AppController.getInstance().getUsernameFromPreferences())) {
            remove.setVisibility(View.INVISIBLE);
            add.setVisibility(View.INVISIBLE);
        }

        // Listeners are reassigned on every call so they capture the current item, replacing those
        // left on a recycled row.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add.setVisibility(View.INVISIBLE);
                remove.setVisibility(View.VISIBLE);
                doFollow(item, true);
                // The local flag is flipped right after the request is sent, without waiting for
                // the reply, so the next getView shows the new state.
                item.setYouFollowing(true);

                if(listener!=null)
                    listener.onAddFollower();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add.setVisibility(View.VISIBLE);
                remove.setVisibility(View.INVISIBLE);
                doFollow(item, false);
                item.setYouFollowing(false);

                if(listener!=null)
                    listener.onRemoveFollower();
            }
        });

        if (item.isVerified()) {
            badge.setVisibility(View.VISIBLE);
        } else {
            // The else branch hides a badge left visible on a recycled row by a verified user.
            if (badge.getVisibility() != View.INVISIBLE) {
                badge.setVisibility(View.INVISIBLE);
            }
        }


        ImageView smallThumb = (ImageView) ViewHolder.get(view, R.id.smallThumb);
        ImageHelper.loadCircleImage(context, item.getThumb(), smallThumb);
        smallThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (context != null && context instanceof TabActivity) {

                    // Passes a new item carrying only the user name and display name, not the full
                    // row item.
                    FeedUserItem userItem = new FeedUserItem();
                    userItem.setUserName(item.getUserName());
                    userItem.setDisplayName(item.getDisplayName());
                    ((TabActivity) context).segueWithUser(userItem);
                }

                if (view.getContext() != null && view.getContext() instanceof FeedFullScreenActivity) {
                    // The bundle is stored under the extra "SEGUE_TO_HASH_TAGS" with type
                    // "username". The full-screen activity forwards it through doHashTap.
                    Intent segueIntent = new Intent(view.getContext(), TabActivity.class);
                    Bundle data = new Bundle();
                    data.putString("type", "username");
                    data.putString("username", item.getUserName());
                    data.putString("display", item.getDisplayName());
                    segueIntent.putExtra("SEGUE_TO_HASH_TAGS", data);
                    ((FeedFullScreenActivity) view.getContext()).doHashTap(segueIntent);
                }
            }
        });

        FeedUserItem userLikedByItem = new FeedUserItem();
        userLikedByItem.setDisplayName(item.getDisplayName());
        userLikedByItem.setUserName(item.getUserName());

        displayNameLabel.setText(item.getDisplayName());
        // The tag holds a copy with only the display and user names, separate from the list item.
        displayNameLabel.setTag(userLikedByItem);

        String description = item.getDescription();
        // A null description sets empty text, so a recycled row does not keep the previous
        // description; links are applied only when there is text.
        if(description!=null) {
            followingDescription.setText(description);
            hashTags.setLinks(followingDescription);
        }
            else
            followingDescription.setText("");


        return view;
    }

    /**
     * Optional; while it is null, follow and unfollow clicks still work but notify no one.
     */
    public void setListener(OnFollowingListener on) {
        this.listener = on;
    }
}
