/*
 * Volley success callback for the user search that CommentsDialog.searchUsers sends, passing the
 * JSON result on to that dialog.
 */
package app.ui;

import com.android.volley.Response;

import org.json.JSONObject;

public class CommentsResponseListener implements Response.Listener {
    public final CommentsDialog dialog;

    public CommentsResponseListener(CommentsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject object = (JSONObject) response;
        // A null response changes nothing.
        if (object != null) {
            CommentsDialog.handleCommentsResponse(dialog, object);
        }
    }
}
