/*
 * Error callback that CommentsDialog.searchUsers attaches to its user-search request; errors leave
 * the dialog unchanged.
 */
package app.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorListener implements Response.ErrorListener {
    public ErrorListener(CommentsDialog dialog) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
