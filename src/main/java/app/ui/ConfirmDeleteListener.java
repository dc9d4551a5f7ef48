package app.ui;

import android.content.DialogInterface;

import app.api.LansatorApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.AppUtils;

/**
 * Deletes the fragment's lansator when the button is clicked.
 */
public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final FullscreenFragment fragment;

    public ConfirmDeleteListener(FullscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is sent when AppUtils.isActivityAlive(fragment.getActivity()) is false.
        if (!AppUtils.isActivityAlive(fragment.getActivity())) {
            return;
        }
        // The success payload is taken as the deleted lansator id string. Errors are ignored
        // silently.
        LansatorApi.deleteLansator(fragment.lansator.lansatorId, new Response.Listener() {
            @Override
            public void onResponse(Object object) {
                final String lansatorId = (String) object;
                FullscreenFragment.handleDeleteResponse(ConfirmDeleteListener.this.fragment, lansatorId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
