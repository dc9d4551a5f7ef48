/*
 * Hides the mesh fragment, if one was created, without removing it, so a later show reuses the
 * same instance. It commits allowing state loss and runs the pending transaction immediately, so
 * the fragment is already hidden when run returns.
 */
package com.beltevik.lansator;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

class FullScreenActivity$25 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        if (activity.meshFragment != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(activity.meshFragment);
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    FullScreenActivity$25(FullScreenActivity activity) {
        this.activity = activity;
    }
}
