/*
 * Shows the tutorial screen. It binds a grid view to a TutorialListAdapter over a list this
 * fragment owns, fills that list from TutorialUtils, and wires a contact link that sends an email.
 * The adapter reads the same list, so populateList changes the rows by editing the list and
 * notifying the adapter.
 */
package com.beltevik.lansator.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.explore.ChannelsGridView;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.helpers.ViewHolder;
import com.beltevik.lansator.util.EmailUtils;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends Fragment {

  private List<TutorialItem> items;
  private ChannelsGridView theListView;
  private TutorialListAdapter adapter;

  private void populateList() {

    theListView.invalidateViews();

    // Clearing before refilling stops repeated calls from duplicating entries, and the adapter is
    // notified after each change.
    items.clear();
    adapter.notifyDataSetChanged();

    items.addAll(TutorialUtils.buildTutorialItems(getResources()));

    adapter.notifyDataSetChanged();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

    theListView = (ChannelsGridView) view.findViewById(R.id.gridView);
    // The list must exist before the adapter is built, because the adapter stores this same
    // reference.
    items = new ArrayList<>();

    adapter = new TutorialListAdapter(getActivity(), items);

    theListView.setAdapter(adapter);
    final TextView contactUS = (TextView) ViewHolder.get(view, R.id.email);
    UIHelper.tintColorTextViewCompoundDrawables(contactUS,
                                          ContextCompat.getColor(getActivity(),R.color.peru));
    contactUS.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A failure to start the email is caught and logged, so the tap cannot crash the fragment.
        try {
          EmailUtils.sendContactUsEmail(getActivity());
        } catch (Exception e) {
          Log.e("TutorialFragment", "Send email error " + e.toString());
        }
      }
    });
    populateList();

    return view;
  }

  @Override
  public void onResume() {

    // The host must be a TabActivity; any other host throws ClassCastException here.
    TabActivity tabActivity = ((TabActivity) getActivity());
    tabActivity.setActionBarTitle(getResources().getString(R.string.tab_btn_tutorial).toUpperCase());
    super.onResume();
  }

}
