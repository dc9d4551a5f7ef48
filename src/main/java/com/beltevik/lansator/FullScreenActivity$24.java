/*
 * Shows the mesh fragment over the activity content. On first use it creates the fragment and adds
 * it under the tag "meshFragment"; after that it only clears the fragment's old image. The
 * transaction commits allowing state loss and is executed at once, so the fragment is attached and
 * shown when run returns.
 */
package com.beltevik.lansator;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.beltevik.lansator.Viewer.MeshFragment;

class FullScreenActivity$24 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (activity.meshFragment == null) {
            activity.meshFragment = new MeshFragment();
            transaction.add(android.R.id.content, activity.meshFragment, "meshFragment");
        } else {
            activity.meshFragment.clearImage();
        }
        transaction.show(activity.meshFragment);
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    FullScreenActivity$24(FullScreenActivity activity) {
        this.activity = activity;
    }
}
