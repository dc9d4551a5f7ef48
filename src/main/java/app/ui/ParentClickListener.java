package app.ui;

import android.view.View;

import app.model2.FeedUserItem;

/**
 * OnClick listener that hands the lansator's user to the lansator actions
 */
public class ParentClickListener implements View.OnClickListener {

  public final FullscreenFragment owner;

  public ParentClickListener(FullscreenFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    // owner.lansator is read at click time, so the user of the lansator shown at that moment is used.
    FeedUserItem parent = owner.lansator.refyusedBy;
    // A lansator without a user ignores the click.
    if (parent != null) {
      owner.lansatorActions.openUser(parent.userName, parent.displayName);
    }
  }
}
