package com.beltevik.lansator.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.data.MessageThread;
import com.beltevik.lansator.feed.FeedProfileImageView;
import com.beltevik.lansator.helpers.CustomDateUtils;
import com.beltevik.lansator.helpers.ViewHolder;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listview adapter for the MessageThreads.
 * 
 */
public class MessageThreadAdapter extends BaseAdapter {
  /** Holds a list of MessageThread objects */
  List<MessageThread> commentItems;
  /** Layout inflater */
  private LayoutInflater inflater;
  /** The activity this adapter is used in */
  Activity context;

  /**
   * Constructor
   * 
   * @param activity The activity this adapter is used in
   * 
   * @param commentItems List of MessageThreadItems
   */
  public MessageThreadAdapter(Activity activity,
                              List<MessageThread> commentItems) {
    // The caller's list is kept by reference, not copied, so removing a thread in
    // leaveConversation also changes the caller's list.
    this.commentItems = commentItems;
    this.context = activity;
  }

  /**
   * Checks if the user actually wants to leave the current conversation. If yes, then the
   * server is notified
   */
  final void checkAndLeaveConversation(final MessageThread mt) {
    // setCancelable(false) stops back or an outside tap from dismissing the dialog, so the user
    // has to choose Yes or No.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(
        context.getResources().getString(
            R.string.are_you_sure_you_want_to_leave_this_conversation))
        .setTitle(
            context.getResources().getString(
                R.string.delete_conversation))
        .setCancelable(false)
        .setPositiveButton(
            context.getResources().getString(
                R.string.button_yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,
                  int id) {
                // Yes only sends the request. The row stays until the server reports success.
                leaveConversation(mt);
              }
            })
        .setNegativeButton(
            context.getResources().getString(
                R.string.button_no),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,
                  int id) {
                dialog.cancel();
              }
            });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /** Notify the server that the user wants to leave this conversation. */
  final void leaveConversation(final MessageThread mt) {
    String url = "https://www.app.example/api/1.2/user/msg/leave?access_token=";
    url += AppController.getInstance().getToken();
    url += "&uid=" + mt.getId();
    cJsonObjectRequest cjs = new cJsonObjectRequest(Request.Method.GET, url, null,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            try {
              // The thread is removed only when "success" is above 0. A missing key throws
              // JSONException, and a network error reaches the empty error listener, so in both
              // cases the list is left unchanged.
              if (response != null && response.getInt("success") > 0) {
                // Success case
                commentItems.remove(mt);
                notifyDataSetChanged();
              }
            } catch (JSONException e) {
            }
          }

        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
          }
        });

    // add the request object to the queue to be executed
    AppController.getInstance().addToRequestQueue(cjs);
  }

  @Override
  /**
   * Returns the count of MessageThread objects in the list
   */
  public int getCount() {
    return commentItems.size();
  }

  @Override
  /**
   * Return the MessageThread object in the list at the given position
   */
  public Object getItem(int position) {
    return commentItems.get(position);
  }

  @Override
  /**
   * Returns the position of the list
   */
  public long getItemId(int position) {
    // The id is the position, so ids shift whenever a thread is removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Initialization
    if (inflater == null)
      inflater = (LayoutInflater) context
          .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    // Rows are recycled, so every view below must be set for both outcomes; otherwise a reused row
    // keeps the previous thread's state.
    if (convertView == null)
      convertView = inflater.inflate(R.layout.listlayout_messages, null);
    // Extract element from collection
    final MessageThread mi = commentItems.get(position);
    TextView conversationName = ViewHolder.get(convertView, R.id.tv_conv_name);
    TextView messageContent = ViewHolder.get(convertView, R.id.tv_message_content);
    View redDot = ViewHolder.get(convertView, R.id.tv_unread_messages);
    // getDate is in seconds and is scaled to milliseconds. The 1000L keeps the product long:
    // 1,500,000,000 s times int 1000 would overflow.
    CharSequence dateDiffString = CustomDateUtils.getRelativeTimeSpanString(mi.getDate() * 1000L,
        System.currentTimeMillis(), 1L, 1, context);
    
    // Set images and text
    FeedProfileImageView contactImage = ViewHolder.get(convertView, R.id.img_thumb);
    contactImage.dontFade();

    // Load thumb
    if (mi.getUserThumbURL() == null || mi.getUserThumbURL().isEmpty()) {
      // setImageUrl below is still called with the same null or empty value.
      contactImage.setDefaultImageOrNull();
    }
    contactImage.setImageUrl(mi.getUserThumbURL());
    //Show the red dot indicating unread messages if neccessary
    if (mi.getUnreadCount() != 0) {
      // Visibility is only written when it changes, in both branches, so a recycled row never
      // keeps a stale dot.
      if (redDot.getVisibility() != View.VISIBLE) {
        redDot.setVisibility(View.VISIBLE);
      }
    } else {
      if (redDot.getVisibility() != View.GONE) {
        redDot.setVisibility(View.GONE);
      }
    }
    // Set the conversation name. If null or empty, then use the display name
    String convName = mi.getConversationName();
    if (convName == null || convName.isEmpty()) {
      conversationName.setText(mi.getDisplayName());
    } else {
      conversationName.setText(convName);
    }
    //Set the last message
    messageContent.setText(mi.getLastMessage());
    //Create a space if there is a lastmessage
    if (!TextUtils.isEmpty(messageContent.getText())) {
      // The space separates the date from the message, as in "Hi" + " 5 min ago". With no message,
      // the date stands alone with no leading space.
      dateDiffString = " " + dateDiffString;
    }
    // Create Spannable String and set it to the TextView
    SpannableString ss = new SpannableString(dateDiffString);
    // The span covers the whole date string, including the added space. Because the date is
    // appended after setText, only the date is greyed.
    ss.setSpan(
        new ForegroundColorSpan(context.getResources().getColor(
            R.color.brown_grey)), 0, dateDiffString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    messageContent.append(ss);
    //Set the leave conversation functionality
    View leaveButton = ViewHolder.get(convertView, R.id.ll_leave_conv);
    // The listener is replaced on each bind so a recycled row acts on its current thread.
    leaveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        checkAndLeaveConversation(mi);
      }
    });
    // Resize
    RelativeLayout messageLayout = ViewHolder.get(convertView,
        R.id.rl_message_layout);
    ViewGroup.LayoutParams params = messageLayout.getLayoutParams();
    // This requires the adapter's activity to be a TabActivity, or a ClassCastException is thrown.
    // The row is widened to the full screen width.
    params.width = ((TabActivity) context).getScreenSize().x;
    // Click
    messageLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Start new fragment
        Bundle b = new Bundle();
        // These argument keys must match the names MessagingFragment reads.
        b.putString("id", mi.getId());
        b.putString("conversationName", mi.getConversationName());
        b.putBoolean("receiveNotification", mi.isReceiveNotification());
        Fragment fragment = new MessagingFragment();
        fragment.setArguments(b);
        // Transaction
        ComponentUtils.transactionToFragment(fragment, context, "messaging");

        // Broadcast that polling for messages should pause
        Intent intent = new Intent("beltevik.android.PAUSE_POLLING_MSG");
        // The pause broadcast is sent right after the fragment transaction is started.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

      }
    });
    return convertView;
  }
}
