/*
 * Builds comment entries from a JSON array off the main thread and prepends them to a comments
 * dialog. doInBackground casts the factory to CommentsDialog.CommentFactory and calls createItem
 * for each object. onPostExecute adds the results to that factory's dialog and refreshes its
 * adapter.
 */
package app.util;

import android.os.AsyncTask;

import app.feed2.AppLog;
import app.model2.SpannableEntry;
import app.ui.CommentsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonItemTask<ResultItem> extends AsyncTask {
    public JsonItemFactory<ResultItem> factory;

    public JsonItemTask(JsonItemFactory<ResultItem> factory) {
        this.factory = factory;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        // Expects the comments as a JSONArray at index 0 of the params.
        List<Object> items = new ArrayList<>();
        JSONArray commentsJson = (JSONArray) objects[0];
        for (int i = 0, len = commentsJson.length(); i < len; i++) {
            try {
                JSONObject jsonObject = (JSONObject) commentsJson.get(i);
                CommentsDialog.CommentFactory commentFactory = (CommentsDialog.CommentFactory) factory;
                Object item = commentFactory.createItem(jsonObject);
                if (item != null) {
                    items.add(item);
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        return items;
    }

    @Override
    public void onPostExecute(Object result) {
        List<SpannableEntry> commentsList = (List<SpannableEntry>) result;
        super.onPostExecute(commentsList);
        CommentsDialog.CommentFactory commentFactory = (CommentsDialog.CommentFactory) factory;
        // All results are dropped when the dialog is being removed or has no context.
        if (!commentFactory.dialog.isRemoving() && commentFactory.dialog.getContext() != null) {
            // Each entry is inserted at index 0, so results [a, b, c] end up as c, b, a ahead of
            // the existing comments.
            for (SpannableEntry item : commentsList)
                CommentsDialog.getComments(commentFactory.dialog).add(0, item); //prepend comments

            commentFactory.dialog.commentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Declares no methods; createItem is reached through the cast to
     * CommentsDialog.CommentFactory.
     */
    public interface JsonItemFactory<ResultItem> {
    }
}
