/*
 * Makes a clicked view act like the back key by passing the click to the tab activity's back
 * handling.
 */
package com.beltevik.lansator.messaging;

import android.view.View;

import com.beltevik.lansator.TabActivity;

class BackClickListener implements View.OnClickListener {
    final MessageDetailsFragment fragment;
    final TabActivity activity;

    BackClickListener(final MessageDetailsFragment messageDetailsFragment, final TabActivity tabActivity) {
        fragment = messageDetailsFragment;
        activity = tabActivity;
    }

    @Override
    public void onClick(View v) {
        // Goes through the activity's own back handling rather than closing the fragment directly.
        activity.onBackPressed();
    }
}
