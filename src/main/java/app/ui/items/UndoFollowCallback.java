/*
 * Undo callback for the unfollow snackbar opened by FollowAction. Dismissal sends the deferred
 * unfollow through doFollow. Undo restores the liked flag and animates back to the followed state
 * without any request.
 */
package app.ui.items;

import android.view.View;

import app.util.SnackbarHelper.SnackbarCallback;

public class UndoFollowCallback implements SnackbarCallback
    {
    public final ActivityItem.FollowAction   action;
    public final ActivityItem           item;
    public final View                       view;

    public UndoFollowCallback(ActivityItem.FollowAction action, ActivityItem item, View v)
        {
        this.action = action;
        this.item = item;
        this.view = v;
        }


    @Override
    public void onDismiss()
        {
        // previousValue true means a failed unfollow restores liked to true.
        action.doFollow(item, true, false);
        }

    @Override
    public void onAction()
        {
        item.getModel().setLiked(true);
        action.animateFollow(view, true);
        }
    }
