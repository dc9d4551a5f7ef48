/*
 * Backs a user search list that also tracks a separate set of picked users. Rows come from the
 * adapter's own userList, not the ArrayAdapter's storage, so the FeedUserItem add, clear,
 * getCount, getItem and getView all work on that list. Picks live in selectedUserList:
 * addToSelected toggles a user in or out, and removeLastSelectedUser trims the most recent pick.
 * Callers read the picks through getSelectedUserList.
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
 * this adapter is used for user search with multiple selection
 * 
 */
public class MultipleSelectionSearchAdapter extends ArrayAdapter<String> {
  private Context context;
  private int layoutR;
  /**
   * Search results shown as rows; setUserList replaces this reference with the caller's list
   * itself.
   */
  private List<FeedUserItem> userList;
  private List<FeedUserItem> selectedUserList;

  public MultipleSelectionSearchAdapter(Context ctx, int view) {
    super(ctx, view);
    this.context = ctx;
    layoutR = view;
    userList = new ArrayList<FeedUserItem>();
    selectedUserList = new ArrayList<FeedUserItem>();
  }

  public void add(FeedUserItem item) {
    userList.add(item);
  }
  
  /**
   * Toggle: a user already picked is removed, otherwise appended at the end; contains and remove
   * match by equals.
   */
  public void addToSelected(FeedUserItem item) {
    if (selectedUserList.contains(item)) {
      selectedUserList.remove(item);
    } else {
      selectedUserList.add(item);
    }
  }

  @Override
  public void clear() {
    // Only the results are emptied, so picks survive a new search.
    userList.clear();
  }

  @Override
  public int getCount() {
    return userList.size() > 0 ? userList.size() : 0;
  }

  @Override
  public String getItem(int position) {
    // The row label is the display name; an empty list yields "" for any position instead of
    // throwing.
    return userList.size() > 0 ? userList.get(position).getDisplayName() : "";
  }
  
  public List<FeedUserItem> getSelectedUserList() {
    return selectedUserList;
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
    // Any exception while binding is logged and the partly bound view is still returned, so one
    // bad row does not stop the list.
    try {
      if (view == null) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot false applies the parent's layout params while leaving attaching to the
        // list.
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
        // INVISIBLE keeps the icon's space, so the row layout is the same for verified and
        // unverified users.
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

  public boolean isSelectedUserListEmpty() {
    return selectedUserList == null || selectedUserList.size() <= 0; 
  } 
  
  public void setUserList(List<FeedUserItem> yData) {
    this.userList = yData;
  }
  
  public void removeLastSelectedUser() {
    if (!isSelectedUserListEmpty()) {
      // Drops the latest pick, e.g. picks [A, B, C] become [A, B]; nothing happens when there are
      // no picks.
      selectedUserList.remove(selectedUserList.size() - 1);
    }
  }

}
