/*
 * Volley success listener for a comments request: it parses the string body as JSON and, on a
 * positive "success" value, reloads the dialog's comments from scratch and posts a Toggle event.
 */
package app.ui;

import app.feed2.AppLog;
import app.model.Toggle;

import com.beltevik.lansator.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class LansatorResponseHandler implements com.android.volley.Response.Listener {

  public final CommentsDialog fragment;

  public LansatorResponseHandler(CommentsDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onResponse(Object response) {
    String body = (String) response;
    // A null body is dropped with no reload and no event.
    if (body == null) {
      return;
    }

    try {
      JSONObject json = new JSONObject(body);
      // A missing or non-integer "success" throws JSONException and is logged below; zero or
      // negative values do nothing.
      int success = json.getInt("success");
      if (success > 0) {
        // The counter is zeroed and the list emptied before the adapter is told, so the view shows
        // an empty list before loadComments(true) refills it.
        fragment.loadedCount = 0;
        fragment.comments.clear();
        fragment.commentsAdapter.notifyDataSetChanged();
        fragment.loadComments(true);
        AppController.eventBus.post(new Toggle(fragment.lansator.hashCode(), fragment.lansator.lansatorId, true));
      }
    } catch (JSONException e) {
      AppLog.logException(e);
    }
  }
}
