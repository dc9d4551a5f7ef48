/*
 * Builds and shows a bottom dialog of echo actions for the lansator on screen. The click handler
 * disables the activity's echo button and inflates the dialog. It then picks which buttons and
 * list appear from the gallery context and the lansator's state, and hands each action to a
 * listener that holds this opener. The action listeners shown here dismiss the dialog and put
 * activity.echoWithGalleries back on the echo button.
 */
package com.beltevik.lansator.feed;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.beltevik.lansator.OwnGalleriesListView;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;

/**
 * Opens the echo dialog for the activity's lansator. Every listener wired here keeps this opener so
 * it can reach the activity.
 */
class EchoDialogOpener implements View.OnClickListener {
  final FeedFullScreenActivity activity;

  EchoDialogOpener(final FeedFullScreenActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    // Removes the echo button's listener so another tap can't open a second dialog while this one
    // is up.
    activity.echoesImageView.setOnClickListener(null);
    activity.echoDialog = new Dialog(view.getContext());
    activity.echoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // removing the title
    activity.echoDialog.setContentView(R.layout.lansator_echo_controls_container);
    activity.echoDialog.setCancelable(true);
    View cancelView = activity.echoDialog.findViewById(R.id.echo_lansator_cancel);
    cancelView.setOnClickListener(new EchoDialogCloseListener(this));
    View refyuse = activity.echoDialog.findViewById(R.id.echo_lansator);
    View unrefyuse = activity.echoDialog.findViewById(R.id.unecho_lansator);
    View addToGallery = activity.echoDialog.findViewById(R.id.echo_to_gallery);
    View removeFromGallery = activity.echoDialog.findViewById(R.id.remove_from_this_gallery);
    OwnGalleriesListView listView =
        (OwnGalleriesListView) activity.echoDialog.findViewById(R.id.own_gallieries_list_view);
    // Inside one of the user's own galleries the lansator can only be removed, so the add button
    // and gallery list are hidden; elsewhere the list offers the galleries from
    // TabActivity.getOwnGalleryItemsWithoutEchoes.
    if (activity.isGallery() && activity.getGalleryItem().isOwnGalleries()) {
      addToGallery.setVisibility(View.GONE);
      removeFromGallery.setVisibility(View.VISIBLE);
      removeFromGallery.setOnClickListener(new RemoveFromGalleryListener(this));
      listView.setVisibility(View.GONE);
    } else {
      SimpleListener simpleListener = new OwnGalleryPickListener(this);
      FeedOwnGalleriesListAdapter adapter =
          new FeedOwnGalleriesListAdapter(activity.getBaseContext(),
              TabActivity.getOwnGalleryItemsWithoutEchoes());
      // Passes the lansator id to the adapter, along with the pick listener that closes the dialog
      // once a gallery is chosen.
      adapter.setFeedItem(activity.lansator.lansatorId);
      adapter.setListener(simpleListener);
      listView.setAdapter(adapter);
      adapter.notifyDataSetChanged();
      addToGallery.setVisibility(View.VISIBLE);
      removeFromGallery.setVisibility(View.GONE);
      addToGallery.setOnClickListener(new SegueToGalleryListener(this));
    }
    // Private lansators get neither echo button; otherwise only the one matching isRefyusedByMe
    // shows, unrefyuse when already echoed and refyuse when not.
    if (activity.lansator.isPrivate) {
      refyuse.setVisibility(View.GONE);
      unrefyuse.setVisibility(View.GONE);
    } else {
      if (activity.lansator.isRefyusedByMe()) {
        refyuse.setVisibility(View.GONE);
        unrefyuse.setVisibility(View.VISIBLE);
      } else {
        unrefyuse.setVisibility(View.GONE);
        refyuse.setVisibility(View.VISIBLE);
      }
    }
    // One listener serves both buttons because it decides from the lansator's current state, not from
    // the clicked view.
    RefyuseListener listener = new RefyuseListener(this);
    refyuse.setOnClickListener(listener);
    unrefyuse.setOnClickListener(listener);
    // Window flags and system UI visibility are set before show, so the dialog window opens
    // non-focusable and with the same full-screen, hidden-navigation layout as the viewer;
    // FLAG_ALT_FOCUSABLE_IM and FLAG_KEEP_SCREEN_ON are added on top.
    activity.echoDialog.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    activity.echoDialog.getWindow()
        .addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    activity.echoDialog.getWindow()
        .getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    activity.echoDialog.show();
    // Background, bottom gravity and size are applied after show; the current attributes are
    // copied first so only width and height change, making the dialog span the screen width at its
    // content's height.
    activity.echoDialog.getWindow()
        .setBackgroundDrawableResource(R.color.fullscreen_controls_header_background_color);
    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
    Window window = activity.echoDialog.getWindow();
    window.setGravity(Gravity.BOTTOM);
    wmlp.copyFrom(window.getAttributes());
    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(wmlp);
  }
}
