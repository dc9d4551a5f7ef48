/*
 * Re-applies cached user details each time the profile layout is laid out.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.user.UserAdapter;

/**
 * Listener that handles the user profile layout
 */
class ProfileFragment$2 implements UserAdapter.ProfileLayoutListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$2(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onLayout() {
        // A null userDetailsJSON means no details are held, so there is nothing to parse.
        if (this.this$0.userDetailsJSON != null) {
            this.this$0.parseJsonUserDetails(this.this$0.userDetailsJSON);
        }
    }
}
