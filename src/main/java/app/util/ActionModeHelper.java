package app.util;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.mikepenz.fastadapter.FastAdapter;

/**
 * @brief wraps an action mode callback: inflates the menu, finishes the mode
 * on unhandled clicks and updates the host when the mode starts and ends
 */
public class ActionModeHelper {
    public ActionMode actionMode;
    public FastAdapter host;
    public int menuResId;
    public ActionMode.Callback callback;
    public ActionMode.Callback internalCallback;
    public boolean invalidateOnFinish = true;

    /**
     * @param host     - updated when the action mode starts and ends
     * @param menuResId - menu resource id inflated into the action mode
     * @param callback - an optional callback that also receives the action mode events
     */
    public ActionModeHelper(FastAdapter host, int menuResId, ActionMode.Callback callback) {
        this.host = host;
        this.menuResId = menuResId;
        this.callback = callback;
        internalCallback = new ActionModeCallback();
    }

    /**
     * A count of 0 drops the current mode reference. A nonzero count creates a mode only when none
     * exists and an activity is given. The count is passed on as a string on every call, and the
     * result may be null.
     */
    public final ActionMode updateActionMode(AppCompatActivity activity, int checkedPost) {
        if (checkedPost == 0) {
            if (actionMode != null) { //close the action mode
                actionMode.finish();
                // Cleared here so the next nonzero count starts a new mode.
                actionMode = null;
            }
        } else if (actionMode == null && activity != null) {
            actionMode = activity.startSupportActionMode(internalCallback);
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(checkedPost));
        }
        return actionMode;
    }

    public class ActionModeCallback implements ActionMode.Callback {
        // mode created: inflate the menu
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(menuResId, menu);
            // Select on long click stays off from creation until the finish callback turns it back on.
            host.withSelectOnLongClick(false);
            if (callback != null) {
                // With a callback, its answer decides the creation result; without one, creation
                // always proceeds.
                return callback.onCreateActionMode(mode, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return callback != null && callback.onPrepareActionMode(mode, menu);
        }

        // menu item clicked
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Clicks the callback does not handle, including every click when there is no
            // callback, delete the selected items and finish the mode. Handled clicks leave the mode alone.
            boolean handled = callback != null && callback.onActionItemClicked(mode, item);
            if (!handled) {	// not handled by the callback: update the host and finish the mode
                host.deleteAllSelectedItems();
                mode.finish();
            }
            return handled;
        }

        // mode finished
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared on every finish, whatever triggered it, so updateActionMode never keeps a
            // finished mode.
            actionMode = null;
            host.withSelectOnLongClick(true);
            // When false, the selection is kept on finish.
            if (invalidateOnFinish)
                host.deselect();

            if (callback != null) {
                callback.onDestroyActionMode(mode);
            }
        }
    }
}
