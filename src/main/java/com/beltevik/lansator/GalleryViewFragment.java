/*
 * Shows the user's own profile with a grid of local captures next to a list of remote galleries.
 * initGallery creates the grid adapter and the entry list and rebinds the grid. setImageList then
 * refills dataEntries_ from the content provider through populateGallery, and adds one thumbnail
 * per entry that has a thumb.jpg. gridEntryIndices_ maps each grid position back to its entry, so
 * the tap, long-press and delete handlers must read it only after the latest setImageList. A tap
 * opens a fullscreen activity with request code 100, whose result may trigger a rebuild; a
 * long-press enters multi-select mode, where confirmed deletion removes each checked folder and
 * resets the grid.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.data.GalleryLocalItem;
import com.beltevik.lansator.events.UploadEvent;
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.item.CollectionItem;
import com.beltevik.lansator.listeners.OnGalleryAction;
import com.beltevik.lansator.util.ComponentUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GalleryViewFragment extends ProfileFragment {
    private static final String TAG = GalleryViewFragment.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private ImageAdapter imageAdapter;
    /**
     * Entries in the content provider's cursor order. initGallery creates the list once, and
     * populateGallery clears and refills it on every setImageList call.
     */
    List<GalleryDataEntry> dataEntries_;
    private File path_;
    private AlertDialog mIssueDialog;
    private LansatorClass lansatorToProcess = null;
    private ByteBuffer mByteBuffer;
    private byte[] mData;
    private Bitmap mDisplayBmp;
    private AdapterView.OnItemClickListener clickListener;
    /**
     * Grid position of the most recent tap; it stays -1 until the first tap.
     */
    int selectedIndex = -1;
    private GalleryViewFragment weakSelf = this;
    /**
     * Grid position to dataEntries_ index. Only entries with a thumbnail get a position, so the
     * two differ: with entries 0, 1 and 2 where 1 has no thumb.jpg, the grid holds [2, 0] and
     * position 1 maps to entry 0.
     */
    private List<Integer> gridEntryIndices_ = new ArrayList<Integer>();

    /**
     * provided an action bar to delete checked items in the grid view
     */
    final void changeToDeleteActionBar() {
        ((TabActivity) getActivity()).setActionBarHideButtons();
        ((TabActivity) getActivity()).actionBarLeftButton.setVisibility(View.VISIBLE);

        ((TabActivity) getActivity()).actionBarLeftButton.setImageDrawable(UIHelper.getTintedDrawable(
                getActivity(),
                ContextCompat.getDrawable(getActivity(), R.drawable.dots),
                UIHelper.getThemeColor(getActivity(), R.attr.themeColorTextDark)));

        ((TabActivity) getActivity()).actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
            // The left button of the delete bar asks for confirmation before anything is removed.
            @Override
            public void onClick(View v) {
                checkAndDeleteFyuses();
            }
        });

        ((TabActivity) getActivity()).actionBarRightTextView.setText(getResources()
                .getString(R.string.abc_cancel).toLowerCase());
        ((TabActivity) getActivity()).actionBarRightTextView.setVisibility(View.VISIBLE);
        ((TabActivity) getActivity()).actionBarRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves multi-select mode by rebuilding the grid and restoring the normal
                // bar and tap handling.
                resetGalery();
            }
        });
    }

    /**
     * Leaves multi-select mode and shows the settings action bar again
     */
    private void changeToSettingsActionBar() {
        // Clears the multi-select flag that the grid's long-press handler sets to true.
        AppController.setLocalItemsMultiSelect(false);
        ((TabActivity) getActivity()).setActionBarHideButtons();
        ((TabActivity) getActivity()).actionBarRightTextView.setVisibility(View.GONE);
        ((TabActivity) getActivity()).showSettingsAction();
        ((TabActivity) getActivity()).showFindFriendsActionInSettings();
    }

    /**
     * Checks if the user really wants to delete all checked items from the grid view and else aborts
     */
    final void checkAndDeleteFyuses() {
        // The dialog cannot be cancelled from outside, so only its two buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.are_you_sure_delete)).setTitle(getResources()
                .getString(R.string.generic_delete)).setCancelable(false)
                .setPositiveButton(getResources().getString(2131231025), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes every checked folder and then resets the grid.
                        deleteCheckedFyuses();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.abc_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int _id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks if own user data has been modified and refreshes the associated fields accordingly.
     */
    private void checkAndRefreshOwnUserIfNeeded() {
        // check if the refreshOwnUser flag is set, if so fetch new user data
        if (AppController.refreshOwnUser) {
            // The user data is fetched and the flag is cleared afterwards, so each time the flag
            // is set it causes exactly one fetch.
            getUserDetails();
            AppController.refreshOwnUser = false;
        }
    }

    private void fetchOrRefreshGalleries() {
        // When the refresh flag is set, only the first adapter item whose uid matches the
        // activity's active gallery is removed, because of the break, and categories are not
        // refetched. Otherwise categories are fetched again.
        if (AppController.refreshOwnGalleries) {
            GalleryItem srcGallery = ((TabActivity) getActivity()).getActiveGalleryItem();
            if (srcGallery != null) {
                for (int i = 0; i < galleryAdapter.getAdapterItemCount(); i++) {
                    if (galleryAdapter.getAdapterItem(i).getModel().getUid().equals(srcGallery.getUid())) {
                        galleryAdapter.remove(i);
                        break;
                    }
                }
            }

            // Notifies even when no active gallery exists or nothing matched.
            galleryAdapter.notifyDataSetChanged();

            AppController.refreshOwnGalleries = false;
        } else {
            fetchCategories();
        }
    }

    /**
     * Loads the local fyuses from the content provider into dataEntries_ and updates the lansator count
     */
    private void populateGallery() {
        // Cleared first so that repeated calls do not append duplicates.
        dataEntries_.clear();
        path_.list();
        ContentResolver resolver = getActivity().getContentResolver();
        // Projection passed to the query; only the "FILE" column is read below.
        String selectFields[] = {
                "FILENAME",
                "FILE",
                "METADATA"
        };
        // Queries the whole provider with no selection or sort order, so the entry order is
        // whatever the provider returns.
        Cursor cursor = resolver
                .query(Uri.parse("content://com.beltevik.lansator.contentprovider.app"), selectFields, null, null, null);

        // With a null cursor, dataEntries_ stays empty and the count label keeps its previous
        // value.
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // When the result is empty, the count label is set to zero before the method
                // returns.
                if (cursor == null || cursor.isAfterLast()) {
                    updateTabCount((TextView) feedView.findViewById(R.id.lansator_count), 0);
                    return;
                }
                while (!cursor.isAfterLast()) {
                    // Column 1 is "FILE", following the order of selectFields. The lansator id is the
                    // name of the file's parent folder, so ".../abc/x.mjpeg" gives "abc".
                    File f = new File(cursor.getString(1));
                    GalleryDataEntry entry = new GalleryDataEntry();
                    String parentFolderPath = f.getParent();
                    String lansatorFolderId = new File(parentFolderPath).getName();
                    entry.directory = lansatorFolderId;
                    dataEntries_.add(entry);
                    // An uploaded.txt marker file in the lansator folder is what marks the entry as
                    // uploaded.
                    File uploaded = new File(IOHelper.getLansatorDirectory() + File.separator + lansatorFolderId + File.separator
                            + "uploaded.txt");
                    if (uploaded.exists()) {
                        entry.isUploaded = true;
                    }
                    // Each row yields exactly one entry, whether or not it has a thumbnail.
                    cursor.moveToNext();
                }
            } catch (SQLException e) {
                // A failure part-way is logged, and the entries read so far remain; the count
                // below is set from them.
                DLog.printErrorWithStackTrace(e);
            } finally {
                // The cursor is also closed on the early return for an empty result.
                cursor.close();
            }

            TextView textField = (TextView) feedView.findViewById(R.id.lansator_count);
            // The label shows every provider row, including rows whose thumbnail is missing from
            // the grid.
            updateTabCount(textField, dataEntries_.size());

        }
    }

    /**
     * Resets the grid view to started state with nothing selected
     */
    final void resetGalery() {
        // Rebuilds the entry list and the grid from the provider, so deleted folders disappear.
        setImageList(0);
        changeToSettingsActionBar();
        // Restores tap handling, which the long-press and tap handlers turn off.
        gridView_.setOnItemClickListener(clickListener);
    }

    /**
     * Deletes all fyuses that are currently checked in the grid view
     */
    void deleteCheckedFyuses() {
        // Positions are grid positions, valid only against the gridEntryIndices_ built by the last
        // setImageList. A null result skips both deletion and the reset.
        SparseBooleanArray checkedItems = gridView_.getCheckedItemPositions();
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.size(); i++) {
                // A position that was checked and then unchecked can still be present with the
                // value false, so only true values are deleted.
                if (checkedItems.valueAt(i)) {
                    // Checked positions are grid positions, so they are mapped back through the
                    // grid-to-entry indices recorded by setImageList.
                    String lansatorId = dataEntries_.get(gridEntryIndices_.get(checkedItems.keyAt(i))).directory;
                    IOHelper.deleteLansatorById(getActivity(), lansatorId);
                }
            }
            // Rebuilt only after all deletions, because each lookup above depends on the current
            // gridEntryIndices_.
            resetGalery();
        }
    }

    @Override
    public void feedStart(View view) {
        // Handles the remote gallery actions started from the collection items.
        final OnGalleryAction listener = new OnGalleryAction() {
            @Override
            public void onGalleryAdd(GalleryItem gallery) {
                TabActivity.makeGallery(gallery, new MakeGalleryListener() {
                    @Override
                    public void onResult(GalleryItem gallery) {
                        // The created gallery is added to the adapter before the categories are
                        // refetched.
                        galleryAdapter.addModel(gallery);

                        // refetch categories here
                        fetchCategories();
                    }
                });
            }

            @Override
            public void onGalleryEdit(GalleryItem gallery) {
                // The adapter is refreshed at once, and the categories again once the edit request
                // completes.
                galleryAdapter.notifyDataSetChanged();
                ((TabActivity) getActivity()).editGallery(gallery, new MakeGalleryListener() {
                    @Override
                    public void onResult(GalleryItem gallery) {
                        fetchCategories();
                    }
                });
            }

            @Override
            public void onGalleryRemove(GalleryItem gallery) {
                // The gallery is removed from the adapter before the activity's remove request
                // runs, so the list updates without waiting for its result.
                for (int i = 0; i < galleryAdapter.getAdapterItemCount(); i++) {
                    if (galleryAdapter.getAdapterItem(i).getModel().getUid().equals(gallery.getUid())) {
                        galleryAdapter.remove(i);
                        break;
                    }
                }

                ((TabActivity) getActivity()).removeGallery(gallery, new RemoveImageFromGalleryListener() {
                    @Override
                    public void onResult() {
                        //gallery has been removed
                        fetchCategories();
                    }
                });
            }

            @Override
            public void onGalleryShowEdit(final GalleryItem gallery) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("galleryItem", gallery);

                GalleryChangedListener listener = new GalleryChangedListener() {
                    @Override
                    public void onGalleryChangedListener(GalleryItem galleryItem) {
                        // Passes the gallery captured by onGalleryShowEdit, not the callback's
                        // galleryItem argument.
                        onGalleryEdit(gallery);
                    }
                };

                GalleryEditFragment fragment = new GalleryEditFragment();
                fragment.setArguments(bundle);
                fragment.setListener(listener);
                ComponentUtils.transactionToFragment(fragment, getActivity(), "gallery");
            }

            @Override
            public void onGalleryShowRemove(final GalleryItem gallery) {
                // Removal happens only through this dialog's positive button, which calls
                // onGalleryRemove.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.are_you_sure_remove))
                        .setCancelable(false).setTitle(getResources()
                        .getString(R.string.remove_title))
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        onGalleryRemove(gallery);
                                    }
                                })
                        .setNegativeButton(R.string.abc_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int _id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        // Both listeners are built from the same action listener and attached before
        // super.feedStart runs.
        galleryAdapter.getFastAdapter().a(CollectionItem.getClickListener((TabActivity)getActivity(),  listener, true));
        galleryAdapter.getFastAdapter().a(CollectionItem.getLongClickListener((TabActivity)getActivity(),  listener, true));

        super.feedStart(view);
    }

    /**
     * Initialises the gridView layout for scrolling and sets up the internal fields correctly.
     */
    public void initGallery() {
        // Clears the flag that resumeWithVisibility checks later in the same call.
        GlobalFlags.galleryChanged = false;
        AppController.setProcessingInProgress(false);
        // A fresh adapter is created on every call. path_ and dataEntries_ are created only once
        // and reused.
        imageAdapter = new ImageAdapter(getActivity());
        if (path_ == null) {
            path_ = new File(IOHelper.getLansatorDirectory());
        }

        if (dataEntries_ == null) {
            dataEntries_ = new ArrayList<GalleryDataEntry>();
        }

        TextView textField = (TextView) feedView.findViewById(R.id.lansator_count);
        // Zeroes the count before setImageList, so the label reads 0 when the provider query
        // returns null.
        updateTabCount(textField, 0);
        // setImageList is also responsible to refresh on changes in the gridView
        setImageList(0);

        clickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position is stored so the entry can be found through gridEntryIndices_,
                // never by indexing dataEntries_ directly.
                selectedIndex = position;
                final int entryIndex = gridEntryIndices_.get(selectedIndex);
                // Taps stay off until onActivityResult or resetGalery installs clickListener
                // again, so only one fullscreen activity starts per tap.
                gridView_.setOnItemClickListener(null);
                // mark the entry as processed when both the mjpeg and its index exist
                if (new File(IOHelper.getLansatorDirectory() + File.separator + dataEntries_.get(entryIndex).directory +
                        File.separator + GlobalConstants.g_LANSATOR_MJPEG).exists()) {
                    if (new File(IOHelper.getLansatorDirectory() + File.separator + dataEntries_.get(entryIndex).directory +
                            File.separator + GlobalConstants.g_LANSATOR_MJPEG_INDEX).exists()) {
                        // The entry counts as processed only when both the mjpeg file and its
                        // index file exist in the lansator folder.
                        dataEntries_.get(entryIndex).isProcessed = true;
                    }
                }
                // Opens the fullscreen view even when the entry is not marked processed.
                startFullscreenActivity(dataEntries_.get(entryIndex).directory);
            }
        };

        // A long-press checks the item, switches to the delete bar and sets the multi-select flag.
        // Returning true consumes the press, so no tap is delivered after it.
        AdapterView.OnItemLongClickListener longclickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                gridView_.setOnItemClickListener(null);
                gridView_.setItemChecked(position, true);
                changeToDeleteActionBar();
                AppController.setLocalItemsMultiSelect(true);
                return true;
            }
        };

        // With no grid view, no listeners or adapter are attached.
        if (gridView_ != null) {
            gridView_.setOnItemLongClickListener(longclickListener);
            gridView_.setOnItemClickListener(clickListener);
            gridView_.setAdapter(imageAdapter);
            // Multiple-choice mode is what lets long-pressed items stay checked and be read back
            // by deleteCheckedFyuses.
            gridView_.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        }
    }

    @Override
    public boolean isInBackground() {
        // Counts as background when there is no fragment manager or the profile tab is not active.
        // It also counts when the back stack is non-empty, unless the activity is popping its
        // whole stack.
        return getFragmentManager() == null || (TabActivity.TabNumber.PROFILE.position != ((TabActivity) getActivity())
                .getActiveTab()) || (!((TabActivity) getActivity()).isPoppingAllStack && getFragmentManager()
                .getBackStackEntryCount() > 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Taps are re-enabled for every result, not only for request 100.
        gridView_.setOnItemClickListener(clickListener);
        switch (requestCode) {
            // Request code 100 comes from startFullscreenActivity.
            case (100):
                if (resultCode == Activity.RESULT_OK) {
                    // A non-empty "fullscreen_return" extra causes the grid to be rebuilt.
                    if (!data.getStringExtra("fullscreen_return").equals("")) {
                        setImageList(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before init so the base class builds the own-profile layout.
        isOwnProfile = true;
        this.inflater = inflater;
        return init(inflater, container, savedInstanceState);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UploadEvent event) {
        // Runs on the main thread after an upload. The grid is rebuilt so upload markers are read
        // again, and the shared entries are refreshed.
        super.onEvent(event);
        initGallery();
        sharedEntries = AppController.getMe().getSharedFyuses();
        updateSharedEntries();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onStop() {
        // The dialog is dismissed before the base class stops.
        UIHelper.saveDialogDismiss(mIssueDialog);
        super.onStop();
    }

    @Override
    public void resumeWithVisibility() {

        // The user is refreshed and the bar set up before the base class resumes; the grid is
        // initialised after it.
        checkAndRefreshOwnUserIfNeeded();
        setActionBar();

        // reset the multi-select state
        AppController.setLocalItemsMultiSelect(false);

        super.resumeWithVisibility();

        // Also clears GlobalFlags.galleryChanged.
        initGallery();

        // The profile-changed flag is cleared at once, so this branch runs once for each change.
        if (GlobalFlags.profileChanged) {
            GlobalFlags.profileChanged = false;

            // If user profile has not been fetched, fetch now
            if (!AppController.getMe().isProfileFetched()) {
                getUserDetails();
                GlobalFlags.profileImageChanged = true;
            }

            if (AppController.isLogged()) {
                // The title is taken from the username only when logged in; otherwise it keeps its
                // current value.
                title = AppController.getMe().getUsername();
            }

            // If user profile has not been fetched, fetch now
            if (!AppController.getMe().isProfileFetched()) {
                getUserDetails();
                GlobalFlags.profileImageChanged = true;
            }
            else
            {
                // Need to perform final loading of layout  here since user fetch not called
                if(sharedEntries !=  AppController.getMe().getSharedFyuses())
                {
                    sharedEntries =AppController. getMe().getSharedFyuses();
                    updateSharedEntries();
                }

                TextView desTextView = (TextView) feedView.findViewById(R.id.aboutTextView);
                if (desTextView != null && AppController.getMe() != null) {
                    if (desTextView.getText() != AppController.getMe().getDescription()) {
                        // An empty description is never displayed.
                        if (AppController.getMe().getDescription().length() > 0) {
                            displayDescription(AppController.getMe().getDescription());
                        }
                    }
                }

            }

            // The flag is cleared only once the image view has been found and loaded.
            if (GlobalFlags.profileImageChanged && feedView != null) {
                ImageView profileImageView = (ImageView) feedView.findViewById(R.id.profile_image);
                if (profileImageView != null) {
                    ImageHelper.loadCircleImage(
                            this, IOHelper.getProfileImagePath(), profileImageView);

                    // Also load the thumbnail url, it may differ from the local image
                    Me me = AppController.getMe();
                    if (!me.getThumbUrl().isEmpty()) {
                        ImageHelper.loadCircleImageInvalidate(
                                this, me.getThumbUrl(), profileImageView);
                    }
                    GlobalFlags.profileImageChanged = false;
                }
            }

            if (GlobalFlags.galleryChanged) {
                try {
                    initGallery();
                    setVisibilitySadface();
                } catch (Exception ex) {
                    DLog.printErrorWithStackTrace(ex);
                }
            }
        } else {
            // Posted to the main looper, so the following count is set after the rest of this
            // resume has run.
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int currentFollowerCount = AppController.getMe().getFollowing();
                    TextView followingTextView = (TextView) feedView.findViewById(R.id.following_count);
                    followingTextView.setText(IOHelper.humanReadableNumbers(currentFollowerCount));
                }
            });
        }

        // Runs on every resume, whichever branch was taken above.
        fetchOrRefreshGalleries();

        ((TabActivity) getActivity()).actionBar.c();

        // Check for any new comments
        if (AppController.isCommentsChanged() && listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        changeUIBasedOnFeedType();

        feedTabSetHeightAndDelay();
    }

    @Override
    public void setActionBar() {
        // Nothing changes while the fragment is in the background. Logged-in users get settings
        // and find-friends actions, and everyone else gets an empty bar.
        if (!isInBackground()) {
            ((TabActivity) getActivity()).setActionBarTitle(title);
            if (AppController.isLogged()) {
                ((TabActivity) getActivity()).showSettingsAction();
                ((TabActivity) getActivity()).showFindFriendsActionInSettings();
                ((TabActivity) getActivity()).actionBarRightButtonSecond.setVisibility(View.GONE);
            } else {
                ((TabActivity) getActivity()).setActionBarHideButtons();
            }
        }
    }

    public void setImageList(int from) {
        // most of the time this will be called with item 0

        if (path_.exists()) {
            // populateGallery refreshes dataEntries_ before the adapter and the index map are
            // rebuilt from it.
            populateGallery();

            imageAdapter.resetList();
            // Cleared together with the adapter list so that grid positions and indices stay
            // aligned.
            gridEntryIndices_.clear();
            if (dataEntries_.size() > 0) {
                // Entries are added last to first, giving the reversed grid order. gridEntryIndices_
                // records each grid position's entry for the click and delete handlers.
                for (int i = dataEntries_.size() - 1; i >= 0; i--) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        File file = new File(IOHelper.getLansatorDirectory() + File.separator + dataEntries_.get(i).directory + File.separator + "thumb.jpg");

                        // Entries without a thumb.jpg get no grid position at all.
                        if (file.exists()) {
                            GalleryLocalItem item = new GalleryLocalItem();
                            item.setFilePath(file.getAbsolutePath());
                            item.setUploaded(dataEntries_.get(i).isUploaded);
                            imageAdapter.addToList(item);
                            gridEntryIndices_.add(i);
                        }
                    } catch (Exception ex) {
                        // A failing entry is logged and skipped, and the loop goes on with the
                        // next one.
                        DLog.e("setImageList", "Exception: " + ex.toString());
                    }
                }
            }
        }
        // Rebinding makes the grid show the rebuilt list. When path_ does not exist, the adapter
        // is rebound unchanged.
        if (gridView_ != null && imageAdapter != null) {
            gridView_.setAdapter(imageAdapter);
        }
    }

    @Override
    public void setVisibilitySadface() {
        // The empty-state layout is shown only for the Local feed with no entries; every other
        // case hides it.
        if (feed.feedType != FeedType.Galleries && feed.feedType == FeedType.Local
                && (dataEntries_ == null || dataEntries_.size() <= 0)) {
            feedView.findViewById(R.id.no_fyuses_sadface_layout).setVisibility(View.VISIBLE);
        } else {
            feedView.findViewById(R.id.no_fyuses_sadface_layout).setVisibility(View.GONE);
        }
    }

    void startFullscreenActivity(String lansatorId) {
        Intent myIntent = new Intent(getActivity(), FullScreenActivity.class);
        // Passes the folder name and the root directory, which together locate the entry's files.
        myIntent.putExtra("lansator_id", lansatorId);
        myIntent.putExtra("lansator_dir", IOHelper.getLansatorDirectory());
        myIntent.putExtra("creator", "Gallery");
        // Request code 100 is matched in onActivityResult, which re-enables taps.
        startActivityForResult(myIntent, 100);
        // Registers a fullscreen-from-gallery event once the activity has been started.
        CountlyEvents.registerFullscreenFromGallery();
    }
}
