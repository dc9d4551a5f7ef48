package app.ui;

import android.content.Intent;
import android.view.View;

public class IntentClickListener implements View.OnClickListener {
  public final FullscreenFragment fragment;
  public final Intent intent;

  public IntentClickListener(FullscreenFragment fullscreenFragment, Intent intent) {
    this.fragment = fullscreenFragment;
    this.intent = intent;
  }

  /**
   * The static exitOnBack flag decides whether to hand the intent to fragment.startActivity or open the
   * owner's profile.
   */
  public void onClick(View view) {
    if (FullscreenFragment.exitOnBack) {
      this.fragment.startActivity(this.intent);
    } else {
      this.fragment.lansatorActions.openProfile(this.fragment.lansator.owner);
    }
  }
}
