package app.util;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * @brief wraps an action mode callback: inflates the menu, finishes the mode
 * on unhandled clicks and updates the host when the mode starts and ends
 */
public class ActionModeHelper {
    public f.b.p.a actionMode;
    public b.f.a.b_2 host;
    public int menuResId;
    public f.b.p.a.a_2 callback;
    public f.b.p.a.a_2 internalCallback;
    public boolean invalidateOnFinish = true;

    /**
     * @param host     - updated when the action mode starts and ends
     * @param menuResId - menu resource id inflated into the action mode
     * @param callback - an optional callback that also receives the action mode events
     */
    public ActionModeHelper(b.f.a.b_2 host, int menuResId, f.b.p.a.a_2 callback) {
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
    public final f.b.p.a updateActionMode(f.b.k.l_2 activity, int checkedPost) {
        if (checkedPost == 0) {
            if (actionMode != null) { //close the action mode
                actionMode.a();
                // Cleared here so the next nonzero count starts a new mode.
                actionMode = null;
            }
        } else if (actionMode == null && activity != null) {
            actionMode = activity.b(internalCallback);
        }

        if (actionMode != null) {
            actionMode.b(String.valueOf(checkedPost));
        }
        return actionMode;
    }

    public class ActionModeCallback implements f.b.p.a.a_2 {
        // mode created: inflate the menu
        @Override
        public boolean b(f.b.p.a mode, Menu menu) {
            MenuInflater inflater = mode.d();
            inflater.inflate(menuResId, menu);
            // host.i stays false from creation until the finish callback sets it back to true.
            host.i = false;
            if (callback != null) {
                // With a callback, its answer decides the creation result; without one, creation
                // always proceeds.
                return callback.b(mode, menu);
            }
            return true;
        }

        @Override
        public boolean a(f.b.p.a mode, Menu menu) {
            return callback != null && callback.a(mode, menu);
        }

        // menu item clicked
        @Override
        public boolean a(f.b.p.a mode, MenuItem item) {
            // Clicks the callback does not handle, including every click when there is no
            // callback, call host.c() and mode.a(). Handled clicks leave the mode alone.
            boolean handled = callback != null && callback.a(mode, item);
            if (!handled) {	// not handled by the callback: update the host and finish the mode
                host.c();
                mode.a();
            }
            return handled;
        }

        // mode finished
        @Override
        public void a(f.b.p.a mode) {
            // Cleared on every finish, whatever triggered it, so updateActionMode never keeps a
            // finished mode.
            actionMode = null;
            host.i = true;
            // When false, host.d() is skipped on finish.
            if (invalidateOnFinish)
                host.d();

            if (callback != null) {
                callback.a(mode);
            }
        }
    }
}
