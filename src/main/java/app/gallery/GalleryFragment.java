/*
 * Shows the locally stored captures as a three-column grid, built in one load from the upload log
 * plus, when autoplay is on, the files from LansatorFiles, then sorted. A tap opens an item, and a
 * long press starts a multi-select action mode whose menu deletes the selection. Deleted entries
 * leave the loaded list and the grid at once; the files go only when the undo snackbar is
 * dismissed, while undo reloads the page from storage. Action mode is closed on pause and on each
 * page load. Marker, Signal, Idle and CarrierRef events from the event bus trigger reloads.
 */
package app.gallery;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import app.util.AppUtils;
import app.util.MediaUtils;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.utils.Function;
import org.greenrobot.eventbus.Subscribe;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.feed2.AnalyticsEvents;
import app.feed2.LansatorFiles;
import app.feed2.UploadLog;
import app.ui.items.FeedProgressItem;
import app.ui.grid.GridItem;
import app.ui.status.EmptyItem;
import app.ui.status.EmptyStateItem;
import app.model.CarrierRef;
import app.model.CodeHolder;
import app.model.Idle;
import app.model.IndexHolder;
import app.model.Marker;
import app.model.Signal;
import app.model2.CacheEntry;
import app.model2.Result;
import app.share.ActionListener;
import app.task.PagedLoader;
import app.ui.BaseListFragment;
import app.util.ActionModeHelper;
import app.util.PermissionManager;
import app.util.SnackbarHelper;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

public class GalleryFragment extends BaseListFragment<CacheEntry,GridItem> implements ActionListener {

    /**
     * Created in onCreate and closed in onDestroy; it is null before onCreate, so every use checks
     * it first.
     */
    public PermissionManager permissionHelper;
    /**
     * Replaced by each resetLoaderId call; its actionMode field is non-null only while the
     * contextual bar is open.
     */
    public ActionModeHelper actionMode;
    public SnackbarHelper snackbarHelper = new SnackbarHelper();

    /**
     * Passed to the ActionModeHelper built in resetLoaderId; it drives the delete bar for the
     * selected grid items.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        /**
         * Tints the delete icon with the theme's icon color and returns true so the mode is
         * created.
         */
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuItem item = menu.findItem(R.id.item_delete);
            Drawable drawable = item.getIcon();
            int color = ViewUtils.resolveThemeColor(getContext(),R.attr.lansator_icon);
            drawable = DrawableCompat.wrap(drawable);
            if (drawable != null) {
                drawable.setTint(color);
            }
            item.setIcon(drawable.mutate());
            return true;
        }

        /**
         * Returns false because the menu never changes after creation.
         */
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Every menu item is handled as delete. The selected items are copied into a set first,
         * because the adapter drops them below while the snackbar callbacks still need them later.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            FastAdapter adapter = getSelectionAdapter(GalleryFragment.this);
            Set<Integer> selected = adapter.getSelections();
            Set<GridItem> selectedItems = new ArraySet<>(selected.size());
            for (Integer index : selected) {
                selectedItems.add((GridItem) adapter.getItem(index));
            }

            // show undo snackbar; the files are deleted once it is dismissed
            ViewUtils.styleSnackbar(snackbarHelper.showSnackbar(
                    getActivity().findViewById(R.id.root),
                    getString(R.string.m_DELETED_LANSATOR),
                    getString(R.string.m_UNDO),
                    Snackbar.LENGTH_LONG, new SnackbarHelper.SnackbarCallback() {
                // Deletes each copied item's local file by its label, then posts a CodeHolder with
                // the number of items deleted.
                @Override
                public void onDismiss() {
                    for (GridItem item : selectedItems) {
                        AppUtils.deleteLocalLansator(item.getModel().label, getContext());
                    }
                    AppController.eventBus.post(new CodeHolder(selectedItems.size()));
                }

                // Undo reloads the loader page; the files still exist, so the reload brings the
                // entries back.
                @Override
                public void onAction() {
                    loadPage(getLoaderId());
                }
            }));

            // Entries leave the loader's page at once, matched by key, or by label when there is no
            // key. The break removes each entry at most once, since a second iterator.remove() would throw.
            List<CacheEntry> items = GalleryFragment.this.getItems();
            // With no loaded list there is nothing to remove, but the grid is still cleared below.
            if (items != null) {
                // remove from gallery
                for (Iterator<CacheEntry> iterator = items.iterator(); iterator.hasNext(); ) {
                    CacheEntry entry = iterator.next();
                    for (GridItem item : selectedItems) {
                        CacheEntry model = item.getModel();
                        // For example, a keyless model with label "a" matches only a keyless entry
                        // labelled "a"; a model with key "k" matches only an entry whose key is
                        // "k".
                        if (TextUtils.isEmpty(model.key)
                                ? TextUtils.isEmpty(entry.key) && TextUtils.equals(model.label, entry.label)
                                : model.key.equals(entry.key)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            // The selected items leave the grid, so it hides them while the snackbar shows; this is
            // done before action mode closes, whose end deselects them.
            GalleryFragment.this.fastAdapter.deleteAllSelectedItems();
            // Closing the mode after removal ends the contextual bar once the delete is done.
            mode.finish();
            return true;
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
        }

    }

    /**
     * Sets up three adapter listeners: a pre-click that keeps the action-mode count in step, a
     * click that opens an item, and a pre-long-click that starts action mode.
     */
    @Override
    public void initViews() {
        // Returning true here stops the adapter from handling the click further; returning false
        // lets it toggle selection as usual.
        getAdapter(this).withOnPreClickListener((v, adapter, item, position) -> {
            Boolean handled = null; // handled if true
            if (item instanceof GridItem) {
                // The single selected item was tapped again, so the mode closes and the selection
                // is cleared.
                if (actionMode.actionMode != null && actionMode.host.getSelections().size() == 1 && item.isSelected()) {
                    // the last selected item was tapped: leave action mode
                    actionMode.actionMode.finish();
                    actionMode.host.deselect();
                    handled = true;
                } else if (actionMode.actionMode != null) {
                    // The count is the current selection size, one less if the tapped item was
                    // selected and one more if it is selectable. For example, 3 selected and tapping a
                    // selected one gives 2.
                    int size = actionMode.host.getSelections().size();
                    if (item.isSelected()) {
                        size--;
                    } else if (item.isSelectable()) {
                        size++;
                    }
                    // Passes no activity, only the expected selection count, to the helper.
                    actionMode.updateActionMode(null, size);
                }
            }
            return handled != null ? handled : false; // return false if not handled yet
        });
        getAdapter(this).withOnClickListener((v, adapter, item, position) -> {
            final boolean inActionMode = actionMode.actionMode != null;
            // In action mode a tap only changes the selection, so false is returned and nothing
            // opens.
            if (inActionMode) // if in action mode
                return false;
            if (item instanceof GridItem) {
                final GridItem gridItem = (GridItem) item;
                // A keyless entry opens by its label; a keyed entry opens the file named by its
                // key under the public path, so key "abc" gives that path followed by "/abc".
                presenter.openLocalLansator(
                        TextUtils.isEmpty(gridItem.getModel().key) ?
                                gridItem.getModel().label :
                                MediaUtils.getPublicFyusesPath() + "/" + gridItem.getModel().key
                );
                AnalyticsEvents.recordEvent("FullscreenFromGallery", 1);
                return true;
            } else if (item instanceof EmptyItem) {
                // Tapping the empty placeholder turns off the camera intro preference and switches
                // the tab to the camera.
                tracker.getSettings().prefs.edit().putBoolean("show_camera_intro_video", false).apply();
                presenter.replaceTabFragment(presenter.cameraFragment());
            }
            return false;
        });
        final FastAdapter adapter = getAdapter(this);
        // Long presses on grid items are consumed only when action mode ends up open; other items
        // fall through.
        adapter.withOnPreLongClickListener((v, adapter1, item, position) -> {
            if (item instanceof GridItem) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // A long press starts action mode only when none is open and the item at that
                // position is selectable.
                if (actionMode.actionMode == null && actionMode.host.getItem(position).isSelectable()) {
                    // start action mode with the long-pressed item selected
                    actionMode.actionMode = activity.startSupportActionMode(actionMode.internalCallback);
                    actionMode.host.select(position);
                    actionMode.updateActionMode(activity, 1);
                }
                if (actionMode.actionMode != null) {
                    View actionModeBar = getActivity().findViewById(R.id.action_mode_bar);
                    Context context = getContext();
                    int color = ViewUtils.resolveThemeColor(context, R.attr.colorPrimary);
                    // When the theme lookup yields 0, the accent color is used for the bar
                    // instead.
                    if (color == 0)
                        color = ContextCompat.getColor(context,R.color.colorAccent);
                    actionModeBar.setBackgroundColor(color);
                }
                // True consumes the long press once action mode is active, so it is not also
                // handled as a click.
                return actionMode.actionMode != null;
            }
            return false;
        });
    }

    /**
     * Runs the parent reset, then builds a fresh action-mode helper over the current adapter and
     * turns on long-press multi-selection.
     */
    @Override
    public void resetLoaderId() {
        super.resetLoaderId();
        actionMode = new ActionModeHelper(fastAdapter, R.menu.local_delete_cab, new ActionModeCallback());

        fastAdapter.withMultiSelect(true);
        fastAdapter.withSelectable(true);
        fastAdapter.withSelectWithItemUpdate(true);
        fastAdapter.withSelectOnLongClick(true);

        // permissionHelper is null until onCreate() runs, and the request is made only when autoplay is
        // enabled.
        if (permissionHelper != null && AppConstants.enableAutoPlay) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false);
        }
    }


    /**
     * No endless scroll: the whole gallery comes back in a single load.
     */
    @Override
    public boolean useEndlessScroll() {
        return false;
    }

    @Override
    public int getLoaderId() {
        // The gallery uses loader id 0; undo and event reloads pass it to loadPage.
        return 0;
    }

    @Override
    public Function<CacheEntry, GridItem> createItemAdapter() {
        // Each CacheEntry becomes one GridItem cell.
        return GridItem::new;
    }

    /**
     * Both adapter accessors return the same fastAdapter.
     */
    public static FastAdapter getAdapter(GalleryFragment fragment) {
        return fragment.fastAdapter;
    }

    public static FastAdapter getSelectionAdapter(GalleryFragment fragment) {
        return fragment.fastAdapter;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Three columns; the progress and empty-state rows take all 3 spans so they fill a whole
        // row, other items take 1.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (getAdapter(GalleryFragment.this).getItem(position) instanceof FeedProgressItem) {
                    return 3;
                }
                if (GalleryFragment.this.fastAdapter.getItem(position) instanceof EmptyStateItem)
                    return 3;

                return 1;
            }
        });
        return layoutManager;
    }

    @Override
    public int getPageSize() {
        // The loader below ignores its page state and returns every entry, so this size does not
        // limit it.
        return 1000;
    }

    @Override
    public int getFirstPage() {
        return 8;
    }

    /**
     * A reload replaces the items, so any open action mode is closed and cleared so no selection
     * outlives the old list.
     */
    @Override
    public void loadPage(int page) {
        super.loadPage(page);
        // dismiss action mode if necessary
        if (actionMode != null && actionMode.actionMode != null) {
            actionMode.actionMode.finish();
            actionMode.actionMode = null;
        }
        // The storage permission is requested again on each load while autoplay is on.
        if (permissionHelper != null && AppConstants.enableAutoPlay) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false);
        }
    }

    @Override
    public void loadNextPage() {
        // There is only one page, so loading the next page reloads the current loader id.
        loadPage(loaderId);
    }

    @Override
    public boolean hasEndlessScroll() {
        return false;
    }

    /**
     * Forwards the result to the permission helper and reloads once write access to storage is
     * held, so the files can be listed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                loadPage(loaderId);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the permission helper when the fragment is destroyed.
        PermissionManager.closeQuietly(permissionHelper);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any open action mode so it is not left over on return.
        if (actionMode != null && actionMode.actionMode != null) {
            actionMode.actionMode.finish();
            actionMode.actionMode = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionManager(this);
    }

    @Override
    public View createView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared feed layout for the grid.
        return inflater.inflate(R.layout.feed_fragment, container, false);
    }

    /**
     * Ignores pageRef and pageState: each load lists the upload log, puts the LansatorFiles
     * entries at the front when autoplay is on, and posts an IndexHolder with the combined count
     * before sorting by CacheEntry's natural order.
     */
    @Override public PagedLoader.PageProvider<CacheEntry> createLoader(final int pageRef) {
        return (pageState) -> {
            Result<CacheEntry> result = new Result<>();
            result.data = UploadLog.listFyuses(getActivity());
            if (AppConstants.enableAutoPlay) {
                List<CacheEntry> lansatorFiles = LansatorFiles.listLansatorFiles();
                result.data.addAll(0, lansatorFiles);
            }
            AppController.eventBus.post(new IndexHolder(result.data.size()));
            Collections.sort(result.data);
            return result;
        };

    }

    @Override public void onAction() {
        // The shared scroll-to-top action moves the grid back to its first row.
        ViewUtils.scrollToTop(recyclerView);
    }

    /**
     * Sticky events are removed on receipt so they are not delivered again on the next
     * registration; when views exist the list is cleared and reloaded.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void onEvent(Marker marker) {
        AppController.eventBus.removeStickyEvent(marker);
        if (itemAdapter != null) {
            itemAdapter.clearModel();
            loadPage(getLoaderId());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void onEvent(Signal marker) {
        AppController.eventBus.removeStickyEvent(marker);
        if (itemAdapter != null) {
            itemAdapter.clearModel();
            loadPage(getLoaderId());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void onEvent(Idle marker) {
        AppController.eventBus.removeStickyEvent(marker);
        if (itemAdapter != null) {
            itemAdapter.clearModel();
            loadPage(getLoaderId());
        }
    }

    /**
     * Not sticky: reloads without clearing the model first, and does nothing before the views
     * exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(CarrierRef ref) {
        if (itemAdapter != null) {
            loadPage(getLoaderId());
        }
    }

}
