/*
 * Volley error listener that ignores every error; the dialog argument is not stored.
 */
package app.ui;

public class NoOpListener implements com.android.volley.Response.ErrorListener {

  @Override public void onErrorResponse(com.android.volley.VolleyError error) {
  }

  public NoOpListener(CommentsDialog dialog) {

  }
}
