/*
 * Shows the profile tip with the given display text, then fades it out. The tip view is found or
 * inflated from its stub, and its message is set. An alpha animation then runs, and
 * ProfileFragment$3$1 finishes it by hiding the view.
 */
package com.beltevik.lansator;

import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

//Shows the profile tip and fades it out after a delay
class ProfileFragment$3 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;
    final /* synthetic */ String val$display;

    ProfileFragment$3(ProfileFragment this$0, String str) {
        this.this$0 = this$0;
        this.val$display = str;
    }

    public void onClick(View arg0) {
        // An already inflated tip is found by its id. A ViewStub leaves the hierarchy once it is
        // inflated, so the stub is found only before the first inflation.
        View profileTip = this.this$0.feedView.findViewById(R.id.guide_close);
        if (profileTip == null) {
            ViewStub stub = (ViewStub) this.this$0.feedView.findViewById(R.id.guide_profile_holder);
            if (stub != null) {
                profileTip = stub.inflate();
            }
        }
        ((TextView) this.this$0.feedView.findViewById(R.id.msg_profile)).setText(this.this$0.getResources().getString(R.string.no_own_lansator_msg) + " " + this.val$display);
        // Opacity goes from 1 to 0 over 400 ms, starting 3000 ms after startAnimation. The tip
        // stays fully visible for about 3 s and has faded out at 3.4 s.
        Animation fadeOutTip = new AlphaAnimation(1.0f, 0.0f);
        fadeOutTip.setDuration(400);
        fadeOutTip.setStartOffset(3000L);
        fadeOutTip.setAnimationListener(new ProfileFragment$3$1(this, profileTip));
        // Making the tip visible again first lets a tip hidden by an earlier run show once more.
        profileTip.setVisibility(View.VISIBLE);
        profileTip.startAnimation(fadeOutTip);
    }
}
