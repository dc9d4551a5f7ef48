/*
 * Backs a single-selection user search list. It keeps FeedUserItem rows in its own userList
 * instead of the ArrayAdapter's string storage; the FeedUserItem add, clear, getCount and getItem
 * all work on that list. getView binds each row's circular thumbnail, verified badge and display
 * name from it, and setUserList swaps in a caller's list by reference.
 */
package com.beltevik.lansator.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * this adapter is used for user search
 * 
 */
public class SearchAdapter extends ArrayAdapter<String> {
  private Context context;
  private int layoutR;
  private List<FeedUserItem> userList;

  public SearchAdapter(Context ctx, int view) {
    super(ctx, view);
    this.context = ctx;
    layoutR = view;
    userList = new ArrayList<FeedUserItem>();
  }

  public void add(FeedUserItem item) {
    userList.add(item);
  }

  @Override
  public void clear() {
    userList.clear();
  }

  @Override
  public int getCount() {
    return userList.size() > 0 ? userList.size() : 0;
  }

  @Override
  public String getItem(int position) {
    // An empty list gives "" for any position; on a non-empty list a position out of range still
    // throws.
    return userList.size() > 0 ? userList.get(position).getDisplayName() : "";
  }

  public FeedUserItem getUser(int position) {
    return userList.get(position);
  }

  public String getUserName(int position) {
    return userList.get(position).getUserName();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // Binding errors are logged rather than thrown, and whatever view exists is still returned.
    try {
      if (view == null) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against parent without attaching gives the row the parent's layout params.
        view = inflater.inflate(layoutR, parent, false);
      }

      TextView userName = ViewHolder.get(view, R.id.tv_auto_tvUserName);
      ImageView thumb = ViewHolder.get(view, R.id.tv_auto_tvImage);
      View verifiedIcon = ViewHolder.get(view, R.id.cp_verified_icon);

      FeedUserItem user = getUser(position);

      ImageHelper.loadCircleImage(context, user.getThumb(), thumb);

      if (user.isVerified()) {
        verifiedIcon.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE rather than GONE keeps the name's position fixed across rows.
        verifiedIcon.setVisibility(View.INVISIBLE);
      }

      userName.setText(getItem(position));

    } catch (NullPointerException e) {
      DLog.printErrorWithStackTrace(e);
    } catch (Exception e) {
      DLog.printErrorWithStackTrace(e);
    }

    return view;
  }

  /**
   * Stores the given list itself, so later changes to it by the caller show up in the adapter.
   */
  public void setUserList(List<FeedUserItem> yData) {
    this.userList = yData;
  }

}
