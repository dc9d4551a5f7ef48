/*
 * Screen that lists venues near a coordinate and lets the user pick one. onCreateView reads
 * latitude and longitude strings from the arguments, binds a VenueAdapter to the venues list, and
 * starts a VenueQueryTask. That task fetches on a pool thread and refills the same list on the
 * main thread. Tapping a row sends the venue and then onPlaceSelected to the VenueListener that
 * onAttach took from the host context; the back action sends only onPlaceSelected. searchVenues
 * cancels any running query before it starts a new one.
 */
package app.location.providers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppUtils;
import app.feed2.AppLog;
import app.share.RowOptions;
import app.share.VenueListener;
import app.ui.BaseFragment2;

import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.ClearableAutoCompleteTextView;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VenueSearchFragment extends BaseFragment2 {
    public static final String TAG = VenueSearchFragment.class.getSimpleName();
    public List<CompactVenue> venues;
    public VenueAdapter adapter;
    public VenueQueryTask searchTask;
    public ListView listView;
    public ProgressBar progressBar;
    public View rootView;
    public ClearableAutoCompleteTextView searchInput;
    public VenueListener listener;

    public String searchText;
    /**
     * The pair 0,0 means no location yet: searchVenues then only shows the spinner and does not
     * query.
     */
    public double latitude = 0;
    public double longitude = 0;

    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the keyboard before handing control back through onPlaceSelected.
            AppUtils.hideKeyboard(getActivity(),0);
            if(listener != null) {
                listener.onPlaceSelected(VenueSearchFragment.this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments()!=null) {
            try {
                // If either parse fails, the warning logs the values set so far; a latitude parsed
                // before a longitude failure is kept.
                latitude = Double.parseDouble(getArguments().getString("latitude"));
                longitude = Double.parseDouble(getArguments().getString("longitude"));
            }catch (Exception ex){
                AppLog.logWarning(TAG,  "retrieved wrong location fields[" +latitude+", "+ longitude+"]");
            }
        }

        rootView = inflater.inflate(
                R.layout.locations_view, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        listView = (ListView) rootView.findViewById(R.id.locationsList);
        // The adapter shares this list object, so onPostExecute can update the rows by changing
        // the list and notifying the adapter.
        venues = new ArrayList<>();
        adapter = new VenueAdapter(getActivity(),venues);
        listView.setAdapter(adapter);
        final Activity activity = this.getActivity();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItemAtPosition goes through VenueAdapter.getItem, so the cast to CompactVenue
                // holds.
                CompactVenue item = (CompactVenue) listView.getItemAtPosition(position);
                if (listener != null) {
                    listener.onVenueSelected(item);
                    // The venue is delivered before onPlaceSelected, so the host has it when it
                    // closes this screen.
                    listener.onPlaceSelected(VenueSearchFragment.this);
                }
                AppUtils.hideKeyboard(activity,0);
            }
        });

        searchInput = rootView.findViewById(R.id.searchInput);
        // The search field gets its own empty adapter, separate from the list below it.
        searchInput.setAdapter(new VenueAdapter(getActivity(), new ArrayList<CompactVenue>()));
        TextView cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new ClearClickListener(VenueSearchFragment.this));
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        // Runs after progressBar is assigned, because searchVenues uses it.
        searchVenues();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets up the host's toolbar row, with the back action wired to cancelClickListener.
        if(this.callback != null) {
            RowOptions rowOptions = new RowOptions();
            rowOptions.showBadge = false;
            rowOptions.title = getResources().getString(R.string.m_LOCATION);
            rowOptions.setShowBack(true);
            rowOptions.onLeftClick = cancelClickListener;
            rowOptions.reset();
            rowOptions.showDivider = false;
            this.callback.onOptionsChanged(rowOptions);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class VenueQueryTask extends AsyncTask<Void, Void, List<CompactVenue>> {
        public String query;

        /**
         * Runs on a pool thread. The local venues array shadows the fragment's list, so the shared
         * list is touched only on the main thread in onPostExecute.
         */
        public List<CompactVenue> doInBackground(Void... params) {
            try {
                // The location is sent as "lat,lon"; for example, 59.5 and 30.25 become
                // "59.5,30.25".
                CompactVenue[] venues = AppUtils.findVenues(latitude + "," + longitude, query);
                if (venues != null) {
                    if (venues.length > 0) {
                        if (venues.length > 1) {
                            AppUtils.sortVenues(venues);
                        }
                        for(int i=0; i < venues.length; i++) {
                            CompactVenue ven = venues[i];
                        }
                    }
                    // Every path returns a non-null list, with errors logged and turned into an
                    // empty result, so onPostExecute can call addAll without a null check.
                    return Arrays.asList(venues);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
            return new ArrayList<>();
        }

        @Override
        public void onPostExecute(List<CompactVenue> result) {
            if (venues != null) {
                progressBar.setVisibility(View.GONE);
                venues.clear();
                venues.addAll(result);
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner appears only when the list is empty, so a refresh keeps the old results
            // visible.
            if (venues == null || venues.size() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        public VenueQueryTask(String query) {
            this.query = query;
        }
    }

    public final void searchVenues() {
        if(longitude == 0 && latitude == 0) {
            progressBar.setVisibility(View.VISIBLE);
            return;
        }
        if(searchTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale query
            // cannot overwrite newer results.
            searchTask.cancel(true);
            searchTask = null;
        }
        // An empty search text is sent as null.
        searchTask = new VenueQueryTask(!TextUtils.isEmpty(searchText) ? searchText : null);
        // The thread pool lets a new query start without waiting behind a cancelled one on the
        // serial executor.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        try {
            this.listener = (VenueListener) context;
        } catch (ClassCastException e) {
            // When the host does not implement VenueListener, listener stays null and clicks only
            // hide the keyboard.
            AppLog.logError(TAG,"context is not implementing OnLocationSelectedListener");
        }
        super.onAttach(context);
    }
}
