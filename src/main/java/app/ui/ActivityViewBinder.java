/*
 * Fills the fullscreen view's social row from fragment.lansator. It looks up the like, echo and
 * comment buttons and their counters and stores them on the fragment, tints the three icons, and
 * shows or hides the description. It then refreshes the counts and chooses between the refyused
 * and featured badges. The fragment's views must already be inflated, since every lookup goes
 * through findView; the last step wires the options click handler.
 */
package app.ui;

import androidx.core.content.ContextCompat;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;


/**
 * Binds the fragment's activity row views to its fields and fills them from fragment.lansator, which
 * must be non-null.
 */
public class ActivityViewBinder implements Runnable {
  public final FullscreenFragment fragment;

  @Override
  public void run() {
    FullscreenFragment.bindUserHeader(this.fragment);
    this.fragment.likeButton = (ImageView) this.fragment.findView(R.id.activity_like);
    this.fragment.getActivity();
    // Tinting wraps the drawable already set in the view. The like icon uses the heart state list,
    // while echo and comment share the white button state list.
    this.fragment.likeButton.setImageDrawable(ViewUtils.tintDrawable(this.fragment.likeButton.getDrawable(), ContextCompat.getColorStateList(this.fragment.getActivity(), R.color.heart_states_feed)));
    this.fragment.likeCountView = (TextView) this.fragment.findView(R.id.activity_like_text);
    this.fragment.echoButton = (ImageView) this.fragment.findView(R.id.activity_echo);
    this.fragment.getActivity();
    this.fragment.echoButton.setImageDrawable(ViewUtils.tintDrawable(this.fragment.echoButton.getDrawable(), ContextCompat.getColorStateList(this.fragment.getActivity(), R.color.white_icon_button_states)));
    this.fragment.echoCountView = (TextView) this.fragment.findView(R.id.activity_echo_text);
    this.fragment.commentButton = (ImageView) this.fragment.findView(R.id.activity_chat);
    this.fragment.getActivity();
    this.fragment.commentButton.setImageDrawable(ViewUtils.tintDrawable(this.fragment.commentButton.getDrawable(), ContextCompat.getColorStateList(this.fragment.getActivity(), R.color.white_icon_button_states)));
    this.fragment.commentCountView = (TextView) this.fragment.findView(R.id.activity_chat_text);
    this.fragment.likesCounterText = (TextView) this.fragment.findView(R.id.tilts);
    this.fragment.likesCounterIcon = this.fragment.findView(R.id.tilts_icon);
    this.fragment.descriptionView = (TextView) this.fragment.findView(R.id.description);
    String des = this.fragment.lansator.status;
    // isEmpty covers both a null and an empty status. The view is then removed from layout;
    // otherwise it gets the text, which is passed to overlayHelper.linkifyAsync.
    if (TextUtils.isEmpty(des)) {
      this.fragment.descriptionView.setVisibility(View.GONE);
    } else {
      this.fragment.descriptionView.setText(des);
      this.fragment.overlayHelper.linkifyAsync(this.fragment.descriptionView);
    }
    // Counts are refreshed only after all counter views are stored on the fragment, since these
    // methods write to them.
    this.fragment.updateLikes();
    this.fragment.updateEchoes();
    this.fragment.updateCommentCount();
    this.fragment.animateCounter(0);
    final View fLay = this.fragment.findView(R.id.featuredLayout);
    final TextView rfView = (TextView) this.fragment.findView(R.id.refyusedUsername);
    final View rfLayout = this.fragment.findView(R.id.refyusedLayout);
    // A refyused item always hides the featured badge. The label shows refyusedBy's name,
    // clickable through ParentClickListener, or the current user's display name. If neither flag
    // is set the layout is hidden, though rfView itself stays visible inside it.
    if (this.fragment.lansator.isRefyused) {
      rfLayout.setVisibility(View.VISIBLE);
      rfView.setVisibility(View.VISIBLE);
      fLay.setVisibility(View.GONE);
      if (this.fragment.lansator.isRefyusedBy) {
        rfView.setText(this.fragment.lansator.refyusedBy.userName);
        rfView.setOnClickListener(new ParentClickListener(this.fragment));
      } else if (this.fragment.lansator.refyusedByMe) {
        rfView.setText(AppController.userProfile.displayName);
      } else {
        rfLayout.setVisibility(View.GONE);
      }
    } else {
      // INVISIBLE rather than GONE keeps the space these views take for items that are not
      // refyused. The featured badge is shown only when getFeatured is true.
      rfView.setVisibility(View.INVISIBLE);
      rfLayout.setVisibility(View.INVISIBLE);
      if (this.fragment.lansator.getFeatured()) {
        fLay.setVisibility(View.VISIBLE);
      } else {
        fLay.setVisibility(View.GONE);
      }
    }
    // The options handler is attached last, after the row has been filled.
    this.fragment.optionsView.setOnClickListener(this.fragment.onOptionsClick);
  }

  public ActivityViewBinder(FullscreenFragment fullscreenFragment) {
    this.fragment = fullscreenFragment;
  }
}
