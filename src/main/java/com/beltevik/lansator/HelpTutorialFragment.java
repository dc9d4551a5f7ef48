/*
 * Shows a fixed help list of five tutorial entries, each with a title, description, thumbnail and
 * video link, through an ActivityListAdapter over a list the fragment owns. onCreateView inflates
 * the layout, binds the adapter and then fills the list. onResume sets the action bar title each
 * time the fragment is shown again.
 */
package com.beltevik.lansator;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.lansator.comments.CommentsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the info fyuses to help the user get started creating good Fyuses.
 */

public class HelpTutorialFragment extends Fragment {

  private CommentsListView theListView;
  /**
   * Shared with the adapter by reference, so changes here reach the screen only after
   * notifyDataSetChanged.
   */
  private List<ActivityItem> items;
  private ActivityListAdapter adapter;

  public HelpTutorialFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View v = inflater.inflate(R.layout.help_layout, container, false);

    theListView = (CommentsListView)v.findViewById(R.id.activityList);
    items = new ArrayList<ActivityItem>();

    // The list is still empty here; populateList fills it after the adapter is attached.
    adapter = new ActivityListAdapter(getActivity(), items);

    theListView.setAdapter(adapter);
    populateList();
    return v;
  }
  
  @Override
  public void onResume() {
    TabActivity activity = (TabActivity) getActivity();
    // This is set on every resume, not only at creation, so the title comes back whenever the
    // fragment is shown again.
    TabActivity.setActionBarTitle(getResources().getString(R.string.m_HELP));
    
    super.onResume();
  }

  private void populateList() {
    theListView.invalidateViews();
    // Clearing first stops repeated calls from duplicating entries, and the notify right after
    // lets the view drop the old rows.
    items.clear();
    adapter.notifyDataSetChanged();
    
    ActivityItem objectItem = new ActivityItem();
    objectItem.displayName = getResources().getString(R.string.m_HELP_TUTORIAL_TITLE_1);
    // This is a drawable resource name that the adapter looks up, and the link below plays when
    // the row is tapped.
    objectItem.userThumbURL = "tutorial_object";
    objectItem.videoURL = "http://media.example/info/tutorial_object.mp4";
    objectItem.description = getResources().getString(R.string.m_HELP_TUTORIAL_TEXT_1);
    items.add(objectItem);

    ActivityItem portraitItem = new ActivityItem();
    portraitItem.displayName = getResources().getString(R.string.m_HELP_TUTORIAL_TITLE_2);
    portraitItem.userThumbURL = "tutorial_portrait";
    portraitItem.videoURL = "http://media.example/info/tutorial_portrait.mp4";
    portraitItem.description = getResources().getString(R.string.m_HELP_TUTORIAL_TEXT_2);
    items.add(portraitItem);

    ActivityItem panoramaItem = new ActivityItem();
    panoramaItem.displayName = getResources().getString(R.string.m_HELP_TUTORIAL_TITLE_3);
    panoramaItem.userThumbURL = "tutorial_panorama";
    panoramaItem.videoURL = "http://media.example/info/tutorial_panorama.mp4";
    panoramaItem.description = getResources().getString(R.string.m_HELP_TUTORIAL_TEXT_3);
    items.add(panoramaItem);

    ActivityItem selfieItem = new ActivityItem();
    selfieItem.displayName = getResources().getString(R.string.m_HELP_TUTORIAL_TITLE_4);
    selfieItem.userThumbURL = "tutorial_selfie";
    selfieItem.videoURL = "http://media.example/info/tutorial_selfie.mp4";
    selfieItem.description = getResources().getString(R.string.m_HELP_TUTORIAL_TEXT_4);
    items.add(selfieItem);
    
    ActivityItem goodCaptureItem = new ActivityItem();
    goodCaptureItem.displayName = getResources().getString(R.string.m_HELP_TUTORIAL_TITLE_5);
    goodCaptureItem.userThumbURL = "tutorial_walking";
    goodCaptureItem.videoURL = "http://media.example/info/tutorial_walking_globe_portrait.mp4";
    goodCaptureItem.description = getResources().getString(R.string.m_HELP_TUTORIAL_TEXT_5);
    items.add(goodCaptureItem);

    // A single notification after all five additions redraws the list with the full set.
    adapter.notifyDataSetChanged();
  }
}
