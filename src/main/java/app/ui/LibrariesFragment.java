/*
 * Attribution screen listing the libraries the app uses. onCreateView inflates the layout and
 * gives the RecyclerView a vertical linear layout; onViewCreated, which the framework calls
 * afterwards with that view, wraps the item adapter in a non-selectable FastAdapter, attaches it
 * and fills it with 32 fixed title and license entries in display order. The item adapter is a
 * field, so it outlives the view, while cardListView is replaced on each view creation. onResume
 * puts the attribution title on the host only when the host is a TabActivity.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.items.LibraryListItem;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;

public class LibrariesFragment extends Fragment {

    public RecyclerView cardListView;
    /**
     * Created with the fragment, not with the view, so it keeps its items across view recreation;
     * onViewCreated clears it for that reason.
     */
    public ItemAdapter<LibraryListItem> libraryAdapter = new ItemAdapter<>();

    public LibrariesFragment() {
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        //initialize and set the adapter
        FastAdapter fastAdapter = new FastAdapter();
        // Rows cannot be selected; this screen only displays text.
        fastAdapter.withSelectable(false);

        //configure the fastAdapter
        libraryAdapter.wrap(fastAdapter);

        // This relies on cardListView having been set in onCreateView, which runs first; calling
        // onViewCreated on its own would hit a null field.
        cardListView.setAdapter(libraryAdapter);

        // Without this clear, returning to the fragment would re-run the adds below on the kept
        // adapter and show every entry twice.
        libraryAdapter.clear();
        // Each entry takes a new LibraryListItem instead of editing the previous one, because the
        // adapter keeps the added object and changing it would alter a row already in the list.
        LibraryListItem item = new LibraryListItem();
        item.title = getString(R.string.library_fastadapter_name);
        item.description = getString(R.string.library_fastadapter_license);
        // add takes an array; each call passes one item, so rows appear in the order of these
        // calls.
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_exoplayer_name);
        // License text is looked up by its own string resource, separate from the name, so several
        // entries can share one license string; this one is reused by later entries.
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_gson_name);
        item.description = getString(R.string.library_gson_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_facebook_name);
        item.description = getString(R.string.library_facebook_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_twitter_name);
        item.description = getString(R.string.library_twitter_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_fabric_name);
        // This entry reuses the license string of the entry just above instead of having its own.
        item.description = getString(R.string.library_twitter_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_emojicon_name);
        item.description = getString(R.string.library_emojicon_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_countly_name);
        item.description = getString(R.string.library_countly_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_isoparser_name);
        item.description = getString(R.string.library_isoparser_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_greenrobot_name);
        item.description = getString(R.string.library_greenrobot_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_foursquare_name);
        item.description = getString(R.string.library_foursquare_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_androidndk_name);
        item.description = getString(R.string.library_androidndk_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_dagger_name);
        // This and the next two entries all show the same license string.
        item.description = getString(R.string.library_square_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_retrofit_name);
        item.description = getString(R.string.library_square_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_okhttp_name);
        item.description = getString(R.string.library_square_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_pointcloud_name);
        item.description = getString(R.string.library_pointcloud_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_opencv_name);
        item.description = getString(R.string.library_opencv_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_eigen_name);
        item.description = getString(R.string.library_eigen_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_gtsam_name);
        item.description = getString(R.string.library_gtsam_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_gpuimage_name);
        item.description = getString(R.string.library_gpuimage_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_boost_name);
        item.description = getString(R.string.library_boost_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_ceres_name);
        item.description = getString(R.string.library_ceres_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_cryptopp_name);
        item.description = getString(R.string.library_cryptopp_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        // From here through the customtabs entry, every item uses the license string first set on
        // the second entry, so changing that resource changes all of them.
        item = new LibraryListItem();
        item.title = getString(R.string.library_appcompat_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_design_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_gps_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_support_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_cardview_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_recyclerview_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_percent_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        item = new LibraryListItem();
        item.title = getString(R.string.library_customtabs_name);
        item.description = getString(R.string.library_google_license);
        libraryAdapter.add(new LibraryListItem[]{item});

        // Last entry; new entries added after it appear at the bottom of the list.
        item = new LibraryListItem();
        item.title = getString(R.string.library_glide_name);
        item.description = getString(R.string.library_glide_license);
        libraryAdapter.add(new LibraryListItem[]{item});
    }

    @Override
    public void onDestroyView() {
        // No view references are released here; cardListView keeps pointing at the old
        // RecyclerView until the next onCreateView replaces it.
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hosts other than TabActivity get no title change; the instanceof check also skips the
        // call when getActivity() returns null.
        if (getActivity() instanceof TabActivity) {
            ((TabActivity) getActivity()).showTitleText(getString(R.string.m_SETTINGS_ATTRIBUTION));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.libraries_fragment, container, false);

        cardListView = (RecyclerView) rootView.findViewById(R.id.cardListView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cardListView.setLayoutManager(layoutManager);

        return rootView;
    }


}
