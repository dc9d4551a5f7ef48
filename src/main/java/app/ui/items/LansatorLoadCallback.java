/*
 * Snackbar callback that follows the owner of a feed item's lansator when its action is pressed.
 * It marks the owner followed locally, posts a Notice on the event bus, then sends the request. On
 * error it reverts the flag and posts again; dismissal does nothing.
 */
package app.ui.items;

import app.util.AppUtils;
import app.model.Notice;
import app.util.SnackbarHelper.SnackbarCallback;

import com.beltevik.lansator.AppController;

public final class LansatorLoadCallback implements SnackbarCallback
    {
    public final FeedItem        owner;

    
    public LansatorLoadCallback(FeedItem owner)
        {
        super();
        this.owner = owner;
        }

    
    /**
     * @see app.util.SnackbarHelper.SnackbarCallback#onDismiss()
     */
    @Override
    public void onDismiss()
        {
        }

    /**
     * @see app.util.SnackbarHelper.SnackbarCallback#onAction()
     */
    @Override
    public void onAction()
        {
        // The flag is set before the request so listeners see the follow immediately. The Notice
        // carries the owner's user name.
        owner.getModel().owner.setFollowed(true);
        AppController.eventBus.post(new Notice(owner.getModel().owner.userName));
        // A notice is posted both before the request and after a rollback, so listeners always see
        // the final subscribeable state.
        AppUtils.setFollowing(owner.getModel().owner.userName, true, response -> { }, new com.android.volley.Response.ErrorListener()
            {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error)
                {
                owner.getModel().owner.setFollowed(false);
                AppController.eventBus.post(new Notice(owner.getModel().owner.userName));
                }
            });
        }

    }
