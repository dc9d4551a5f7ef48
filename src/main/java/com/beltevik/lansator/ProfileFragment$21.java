/*
 * Runs getUserDetails() and logs any exception instead of letting it escape run().
 */
package com.beltevik.lansator;

class ProfileFragment$21 implements Runnable {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$21(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        // Without this catch, an exception would propagate out of run() on whatever thread
        // executes it.
        try {
            this.this$0.getUserDetails();
        } catch (Exception e) {
            DLog.printErrorWithStackTrace(e);
        }
    }
}
