/*
 * Shows the members of a conversation as list rows, each with a name, an optional description, a
 * thumbnail, a remove control and follow/unfollow buttons. getView binds one FeedUserItem to each
 * row and wires its clicks: the remove control opens a confirmation dialog in checkAndRemoveUser,
 * which calls kickUserFromConversation once confirmed, and the follow buttons call doFollow. Both
 * network calls are Volley POSTs queued through AppController with its token in the query string.
 * The adapter and its callbacks share the items list, changing entries in it and then calling
 * notifyDataSetChanged so the list redraws.
 */
package com.beltevik.lansator.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.feed.FeedProfileImageView;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.ViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to display a list of users from a conversation.
 */
public class UserListAdapter extends BaseAdapter {

  /**
   * Must be a TabActivity, because getView casts it to read the screen size; it also builds the
   * dialog and supplies the inflater.
   */
  private Activity context;
  /**
   * Given at construction and sent as the uid parameter of the kick request.
   */
  String id;

  /**
   * The caller's list is used as passed in, and kickUserFromConversation removes entries from it
   * directly.
   */
  List<FeedUserItem> items;

  private LayoutInflater inflater;

  public UserListAdapter(Activity context, List<FeedUserItem> items, String id) {
    this.items = items;
    this.context = context;
    this.id = id;
  }


  /**
   * Only the positive button leads to the network call. setCancelable(false) stops a back press or
   * an outside tap from closing the dialog, so the user must pick one of the two buttons.
   */
  final void checkAndRemoveUser(final FeedUserItem item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(
        "Are you sure you want to remove " + item.getDisplayName() + " from the conversation?")
        .setTitle("Remove User?")
        .setCancelable(false)
        .setPositiveButton(context.getResources().getString(R.string.yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                kickUserFromConversation(item);
              }
            }).setNegativeButton(context.getResources().getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }


  /**
   * The same request, carrying only the user name, is sent for both follow and unfollow. On
   * success nothing happens because the click handler has already updated the row. On error the
   * flag is flipped back and the list redrawn. Volley delivers that callback on the main thread
   * after the click handler has set the flag, so the flip undoes exactly the click's change.
   */
  final void doFollow(final FeedUserItem item) {

    String url = "https://www.app-backend.example/api/1.1/user/subscriptionforeign?access_token=" +
        AppController.getToken();
    StringRequest mRequest = new StringRequest(Request.Method.POST, url, new Response
        .Listener<String>() {

      @Override
      public void onResponse(String response) {

      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        item.setYouFollowing(!item.areYouFollowing());
        notifyDataSetChanged();
      }
    }
    ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> MyData = new HashMap<>();
        MyData.put("user", item.getUserName());

        return MyData;
      }
    };

    AppController.getInstance().addToRequestQueue(mRequest);

  }

  /**
   * if successful removes the user from the list and updates the view
   *
   * @param item
   */
  final void kickUserFromConversation(final FeedUserItem item) {

    String url = "https://www.app-backend.example/api/1.2/user/msg/kickuser?access_token=" + AppController
        .getToken();
    StringRequest mRequest = new StringRequest(Request.Method.POST, url, new Response
        .Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {

          // The row is dropped only when the JSON reply has a success value above zero. A null
          // reply, a value of zero or less, or a network error leaves the list unchanged, and a
          // malformed reply is only logged.
          if(response != null) {
            JSONObject jObj = new JSONObject(response);
            // getInt throws JSONException when "success" is missing or not numeric, which ends in
            // the catch below.
            int success = (int) jObj.getInt("success");
            if (success > 0) {
              items.remove(item);
              notifyDataSetChanged();
            }
          }

        } catch (JSONException e ) {

          DLog.printErrorWithStackTrace(e);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {


      }
    }
    ) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> data = new HashMap<>();
        // Both the adapter's id and the row's user name go with the request, so the kick applies
        // to this user within that id.
        data.put("uid", id);
        data.put("user", item.getUserName());
        return data;
      }
    };
    AppController.getInstance().addToRequestQueue(mRequest);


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
    // Ids are positions, so after an entry is removed every later row's id drops by one.
    return i;
  }

  @Override
  public View getView(final int i, View view, ViewGroup group) {

    if (inflater == null) {
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    // A recycled row is reused as-is, so each visibility and listener below is set on every call,
    // overwriting whatever the row's previous item left behind.
    if (view == null) {
      view = inflater.inflate(R.layout.userlistelement, group, false);
    }

    final FeedUserItem item = items.get(i);

    View removeUserFromList = ViewHolder.get(view, R.id.removeLayout);
    View removeUserFromListButton = ViewHolder.get(view, R.id.removeImage);

    // The listener captures this call's item, so a recycled view acts on the user it now shows.
    removeUserFromListButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        checkAndRemoveUser(item);
      }
    });

    // checking whether this entry is the logged-in user

    boolean amILoggedIn = false;
    if (AppController.isLogged()) {
      String myUsername = AppController.getInstance().getUsernameFromPreferences();
      if (myUsername.equals(item.getUserName())) {
        amILoggedIn = true;
      }
    }

    // Hiding the whole remove area keeps users from kicking themselves from the conversation.
    if (amILoggedIn) {
      //disable the remove function
      removeUserFromList.setVisibility(View.GONE);

    } else {
      //enable the remove function
      removeUserFromList.setVisibility(View.VISIBLE);
    }

    LatoTextView user = (LatoTextView) ViewHolder.get(view, R.id.UserName);
    user.setText(item.getDisplayName());
    user.setTag(item);

    LatoTextView about = (LatoTextView) ViewHolder.get(view, R.id.about);

    if (item.getDescription() != null && !item.getDescription().isEmpty()) {
      about.setVisibility(View.VISIBLE);
      about.setText(item.getDescription());
    } else {
      about.setVisibility(View.GONE);
    }

    // thumbnail image
    FeedProfileImageView thumbNail = (FeedProfileImageView) ViewHolder.get(view, R.id
        .LeftIcon);

    // With a null or empty thumbnail the default image is set first, and setImageUrl is still
    // called afterwards with that same value.
    if (item.getThumb() == null || item.getThumb().isEmpty()) {
      thumbNail.setDefaultImageOrNull();
    }

    thumbNail.setImageUrl(item.getThumb());
    thumbNail.setTag(item);

    //reset size to match screen
    RelativeLayout listItemLayout = (RelativeLayout) ViewHolder.get(view, R.id
        .listItemlayout);
    ViewGroup.LayoutParams layoutParams = listItemLayout.getLayoutParams();

    // The row is widened to the screen's x size by changing its existing layout params object in
    // place.
    Point point = ((TabActivity) context).getScreenSize();
    layoutParams.width = point.x;

    // FOLLOW STUFF
    final View followersListRemove = ViewHolder.get(view, R.id.followersListRemove);
    final View followersListAdd = ViewHolder.get(view, R.id.followersListAdd);

    // The user's own row shows neither follow button. INVISIBLE, unlike the GONE used for the
    // remove area, keeps the buttons' space in the layout.
    if (item.getUserName().equals(AppController.getInstance().getUsernameFromPreferences())) {
      followersListRemove.setVisibility(View.INVISIBLE);
      followersListAdd.setVisibility(View.INVISIBLE);
    } else if (item.areYouFollowing()) {
      followersListRemove.setVisibility(View.VISIBLE);
      followersListAdd.setVisibility(View.INVISIBLE);
    } else {
      followersListRemove.setVisibility(View.INVISIBLE);
      followersListAdd.setVisibility(View.VISIBLE);
    }

    followersListAdd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The buttons and the item's flag change before the request returns, and a failed
        // request changes them back.
        followersListAdd.setVisibility(View.INVISIBLE);
        followersListRemove.setVisibility(View.VISIBLE);
        doFollow(item);
        item.setYouFollowing(true);
      }
    });

    followersListRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        followersListAdd.setVisibility(View.VISIBLE);
        followersListRemove.setVisibility(View.INVISIBLE);
        // This sends the same request as following. Here the flag becomes false, and a failed
        // request turns it back to true.
        doFollow(item);
        item.setYouFollowing(false);
      }
    });

    return view;
  }
}
