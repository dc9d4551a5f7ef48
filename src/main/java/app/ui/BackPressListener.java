/*
 * Dialog button handler that acts as a Back press on the fragment's activity.
 */
package app.ui;

import android.content.DialogInterface;

public class BackPressListener implements DialogInterface.OnClickListener {
    public final FullscreenFragment fragment;

    public BackPressListener(FullscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Does nothing once the fragment is no longer attached to an activity.
        if (fragment.getActivity() != null) {
            fragment.getActivity().onBackPressed();
        }
    }
}
