/*
 * Binds a list of LansatorDescriptor objects to recycled feed_item rows in a ListView: each row's
 * card is sized by orientation, then filled with author, echo or featured markers, description,
 * tilt count and social buttons. The FeedImageView found in each row is kept in mFeedImageViews,
 * so scrolling() can pass list positions to every one of them and scrollingStopped() can give
 * FeedDecider the bound descriptors and the visible ones. Likes and echoes change the descriptor
 * and redraw at once, then send the request and undo the change if it fails. Setting a GalleryItem
 * puts the adapter in gallery mode, where the echo dialog offers removal from that gallery instead
 * of a gallery list. Click handlers cast the view's Context to TabActivity, so rows must be shown
 * inside that activity.
 */
package com.beltevik.lansator.feed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatDialog;
import androidx.cardview.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.FeedDecider;
import com.beltevik.lansator.FeedFragment;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.GalleryChangedListener;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.OwnGalleriesListView;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.Viewer.TiltListener;
import com.beltevik.lansator.comments.CommentsFragment;
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.helpers.ViewHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class FeedListAdapter extends BaseAdapter  {


  private final static boolean VERBOSE = false;
  private final static String TAG = FeedListAdapter.class.getSimpleName();


  /**
   * Row view types returned by getItemViewType; getViewTypeCount reports TYPE_MAX_COUNT (2), so
   * each value must stay in the range 0 to 1.
   */
  private static final int TYPE_PORTRAIT = 0;
  private static final int TYPE_LANDSCAPE = 1;

  /**
   * Static, so shared by all adapter instances; set in getView from the screen width to 8% and 2%
   * of it, e.g. 1080 px gives 86 and 21.
   */
  private static int portraitMargin = -1;
  private static int landscapeMargin = -1;

  private final static int TYPE_MAX_COUNT = TYPE_LANDSCAPE + 1;
  /**
   * Width-to-height ratios of the card: the height is the card width divided by the ratio for the
   * row's orientation.
   */
  private static final double PORTRAIT_RATIO = 0.7902777777777777;
  private static final double LANDSCAPE_RATIO = 1.2551470588235294;

  /**
   * Every FeedImageView registered through addImageView; entries are added here and not removed by
   * this class.
   */
  private ArrayList<FeedImageView> mFeedImageViews;

  private LayoutInflater inflater;

  /**
   * -1 means the screen width and margins are not yet known; the first getView fills them in.
   */
  private int mScreenWidth = -1;

  /**
   * Held by reference, not copied: the gallery removal in the echo dialog removes items from this
   * same list.
   */
  List<LansatorDescriptor> lansatorDescriptors;
  public FeedFragment parentFragment = null;

  /**
   * Non-null means gallery mode (see isGallery).
   */
  GalleryItem galleryItem = null;

  public FeedListAdapter(List<LansatorDescriptor> lansatorDescriptors) {
    // The caller's list becomes the backing store, so changes to it need notifyDataSetChanged.
    this.lansatorDescriptors = lansatorDescriptors;

    mFeedImageViews = new ArrayList<>();
  }

  /**
   * Linear identity scan over the registered views. A view is added only if it is not yet in the
   * list and has no item yet; it then also receives the current galleryItem. getView calls this
   * before f.setItem, when the item check can still pass.
   */
  private void addImageView(FeedImageView feedImageView) {
    //TODO perf improvement
    int cnt = mFeedImageViews.size();
    boolean exists = false;
    if (cnt > 0) {
      for (int i = 0; i < cnt; i++) {
        FeedImageView f = mFeedImageViews.get(i);
        if (f == feedImageView) exists = true;
      }
    }

    if (feedImageView.getItem() == null && !exists) {
      feedImageView.setGalleryItem(galleryItem);
      mFeedImageViews.add(feedImageView);
    }
  }

  /**
   * Sets the social buttons.
   *
   * @param convertView the convert view
   */
  final void doSocialButtons( View convertView, LansatorDescriptor descriptor) {

    // The views are looked up through ViewHolder on every call, so this works on both fresh and
    // recycled rows.
    final ImageView commentsButton = (ImageView) ViewHolder.get(convertView, R.id.button_comment);
    final TextView commentsCount = (TextView) ViewHolder.get(convertView, R.id.comments_count);
    final ImageView likeButton = (ImageView) ViewHolder.get(convertView, R.id.like_button);
    final TextView likesCount = (TextView) ViewHolder.get(convertView, R.id.likes_count);
    final ImageView echoButton = (ImageView) ViewHolder.get(convertView, R.id.echo_icon);
    final TextView echoCount = (TextView) ViewHolder.get(convertView, R.id.echo_count);
    final ImageView privateIcon = (ImageView) ViewHolder.get(convertView, R.id.private_lansator);


    // With no descriptor the four icons become INVISIBLE, keeping their space in the row; count
    // texts and listeners are left as they were.
    if (descriptor == null) {
      commentsButton.setVisibility(View.INVISIBLE);
      likeButton.setVisibility(View.INVISIBLE);
      echoButton.setVisibility(View.INVISIBLE);
      privateIcon.setVisibility(View.INVISIBLE);

    } else {
      final Context context = convertView.getContext();
      commentsButton.setImageDrawable(UIHelper.getTintedStateDrawable(context, commentsButton.getDrawable(),
              ContextCompat.getColorStateList(context, R.color.state_icon_tint)));

      // The comment count is shown only when positive and is formatted for the default locale,
      // e.g. 1234 becomes "1,234" in a US locale.
      if (descriptor.commentsNo > 0) {
        commentsCount.setVisibility(View.VISIBLE);
        commentsCount.setText(NumberFormat.getInstance().format(descriptor.commentsNo));
      } else {
        commentsCount.setVisibility(View.GONE);
      }

      likeButton.setImageDrawable(UIHelper.getTintedStateDrawable(context, likeButton.getDrawable(),
              ContextCompat.getColorStateList(context, R.color.reversed_white_tint)));
      // A zero like count gives an empty text while the view stays visible; the echo count below
      // follows the same rule.
      likesCount.setText(descriptor.likes > 0 ? NumberFormat.getInstance().format(descriptor.likes) : "");
      // An item echoed by me gets a fixed accent tint; otherwise the icon uses the state tint
      // list.
      if (descriptor.isRefyusedByMe()) {
        echoButton.setImageDrawable(UIHelper.getSupportTintedVectorDrawable(context, R.drawable.ic_refyuse,
                ContextCompat.getColor(context, R.color.secondaryAccent)));

      } else {
        echoButton.setImageDrawable(UIHelper.getSupportTintedVectorDrawable(context, R.drawable.ic_refyuse,
                ContextCompat.getColorStateList(context, R.color.state_icon_tint)));
      }
      echoCount.setText(descriptor.echoes > 0 ? NumberFormat.getInstance().format(descriptor.echoes) : "");


      // Opens the echo dialog at the bottom of the screen. While it is open, the private and echo
      // icons lose their listeners, so tapping them cannot stack a second dialog; dismissal puts
      // this listener back.
      final View.OnClickListener galleryListener = new View.OnClickListener() {
        final void enableEchoListeners(final View.OnClickListener listener) {
          privateIcon.setOnClickListener(listener);
          echoButton.setOnClickListener(listener);
        }

        private void disableEchoListeners() {
          privateIcon.setOnClickListener(null);
          echoButton.setOnClickListener(null);
        }

        @Override
        public void onClick(final View view) {

          disableEchoListeners();

          final Dialog dialog = new AppCompatDialog(view.getContext());
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.setContentView(R.layout.dialog_echo);
          dialog.setCancelable(true);
          // Captured here because inside the dismiss listener `this` would refer to that listener,
          // not this one.
          final View.OnClickListener ownListener = this;
          // Dialog.cancel() also dismisses, so the listeners come back after close, back press or
          // an outside tap.
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              enableEchoListeners(ownListener);
            }
          });

          final View close = dialog.findViewById(R.id.close);
          close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              dialog.cancel();
            }
          });

          final View echo = dialog.findViewById(R.id.echo_feed);
          final View unecho = dialog.findViewById(R.id.unecho_feed);
          final View createGallery = dialog.findViewById(R.id.create_gallery);
          final View removeFromGallery = dialog.findViewById(R.id.remove_from_gallery);
          final OwnGalleriesListView ownGalleriesListView = (OwnGalleriesListView)dialog.findViewById(R.id.galleries_list_view);

          // Removal is offered only when the adapter shows a gallery that reports itself as one of
          // the user's own galleries.
          boolean isInGallery = isGallery() && getGalleryItem().isOwnGalleries();
          if (isInGallery) {
            createGallery.setVisibility(View.GONE);
            removeFromGallery.setVisibility(View.VISIBLE);
            // Removes the item on the server side through TabActivity and from the shared list.
            // When the list becomes empty the gallery's fyuses are set to 0 and the screen goes
            // back; otherwise the list is redrawn.
            removeFromGallery.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.dismiss();
                ((TabActivity)context).removeItemFromGallery(descriptor, galleryItem);
                lansatorDescriptors.remove(descriptor);
                if (lansatorDescriptors.size() < 1) {
                  //it seems that item was removed from that gallery
                  galleryItem.setFyuses(0);
                  //go back
                  ((TabActivity)context).onBackPressed();
                } else {
                  FeedListAdapter.this.notifyDataSetChanged();
                }
              }
            });
            ownGalleriesListView.setVisibility(View.GONE);
          } else {
            // Choosing a gallery in the list only closes the dialog; the list adapter is given the
            // lansatorId to assign.
            final SimpleListener listener = new SimpleListener() {
              @Override
              public void onResult(GalleryItem gallery) {
                dialog.dismiss();
              }
            };
            final Context context2 = view.getContext();
            // The gallery list comes from TabActivity and leaves out echoes.
            List<GalleryItem> galleries = ((TabActivity)context).getOwnGalleryItemsWithoutEchoes();
            final FeedOwnGalleriesListAdapter adapter = new FeedOwnGalleriesListAdapter(context2, galleries);
            adapter.setFeedItem(descriptor.lansatorId);
            adapter.setListener(listener);
            ownGalleriesListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            createGallery.setVisibility(View.VISIBLE);
            removeFromGallery.setVisibility(View.GONE);

            // Opens GalleryEditFragment in new-gallery mode with an empty gallery, the lansatorId
            // and the tag "new_gallery" in its arguments; the save listener below assigns the
            // lansator.
            createGallery.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                dialog.dismiss();
                final Bundle bundle = new Bundle();
                // A new gallery starts with zero fyuses. The lansator is assigned only after the
                // gallery is saved, and only when lansatorId is non-null.
                final GalleryItem emptyGallery = new GalleryItem();
                emptyGallery.setFyuses(0);
                bundle.putSerializable("galleryItem", emptyGallery);
                GalleryChangedListener onSaveGalleryListener = new GalleryChangedListener() {

                  @Override
                  public void onGalleryChangedListener(GalleryItem gallery) {
                    if (descriptor.lansatorId != null) {
                      TabActivity.makeGalleryAndAssign(gallery, descriptor.lansatorId);
                    }
                  }
                };
                final GalleryEditFragment frag = new GalleryEditFragment();
                frag.setIsNewGallery(true);
                bundle.putString("lansatorId", descriptor.lansatorId);
                bundle.putString("tag", "new_gallery");
                frag.setArguments(bundle);
                frag.setListener(onSaveGalleryListener);

                ((TabActivity)context).segueWithArgs(frag, bundle, "new_gallery");
              }
            });
          }

          // A private lansator offers neither echo nor unecho. Otherwise exactly one of the two is
          // shown, according to the current echo state.
          if (descriptor.isPrivate) {
            echo.setVisibility(View.GONE);
            unecho.setVisibility(View.GONE);
          } else if (descriptor.isRefyusedByMe()) {
            echo.setVisibility(View.GONE);
            unecho.setVisibility(View.VISIBLE);
          } else {
            unecho.setVisibility(View.GONE);
            echo.setVisibility(View.VISIBLE);
          }

          // Shared by the echo and unecho buttons: it toggles according to the descriptor's
          // current state, not according to which button was tapped. The count and flag change
          // first and the row is redrawn before the request is sent. For example, 5 echoes and not
          // echoed becomes 6 and echoed.
          final View.OnClickListener refyuseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              dialog.dismiss();
              // When this returns false, nothing is changed or sent.
              if (AppController.getInstance().isLoggedElseDoLogin()) {

                if (descriptor.isRefyusedByMe()) {   // unecho
                  descriptor.echoes--;
                  descriptor.setRefyusedByMe(false);
                } else {
                  CountlyEvents.registerEcho();
                  descriptor.echoes++;
                  descriptor.setRefyusedByMe(true);
                }

                // Redraws this row's social buttons from the updated descriptor; this also
                // installs fresh listeners on the same views.
                doSocialButtons(convertView, descriptor);
                // The state sent is remembered so that a failed request rolls back only if the
                // user has not toggled again since then.
                final boolean echoed = descriptor.isRefyusedByMe();
                AppController.getInstance().getDataService().refyuse(descriptor.lansatorId,
                        new Response.Listener<String>() {
                          @Override
                          public void onResponse(String response) {
                          }
                        }, new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError error) {
                            // Rollback example: after a failed echo from 5 to 6 the count returns
                            // to 5 and the flag to false, then every row is redrawn.
                            if (descriptor.isRefyusedByMe() == echoed) {
                              if (echoed) {
                                descriptor.echoes--;
                              } else {
                                descriptor.echoes++;
                              }
                              descriptor.setRefyusedByMe(!echoed);
                              FeedListAdapter.this.notifyDataSetChanged();
                            }
                          }
                        });
              }
            }
          };

          echo.setOnClickListener(refyuseListener);
          unecho.setOnClickListener(refyuseListener);

          // Full width with wrapped height at the bottom of the screen; the current attributes are
          // copied first so the other window settings stay.
          dialog.show();
          dialog.getWindow().setBackgroundDrawableResource(R.color.colorLightGrayBackground);
          WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
          final Window window = dialog.getWindow();
          window.setGravity(Gravity.BOTTOM);
          layoutParams.copyFrom(window.getAttributes());
          layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
          layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
          window.setAttributes(layoutParams);
        }
      };

      // Same optimistic pattern as echo: e.g. 10 likes and not liked becomes 11 and liked at once,
      // and a failed request returns it to 10 and unliked, unless the state was toggled again
      // meanwhile.
      final View.OnClickListener likeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          if (AppController.getInstance().isLoggedElseDoLogin()) {
            if (descriptor.isLikedByMe()) {   //unlike
              descriptor.likes--;
              descriptor.setLikedByMe(false);
            } else {
              CountlyEvents.registerLike();
              descriptor.likes++;
              descriptor.setLikedByMe(true);
            }

            doSocialButtons(convertView, descriptor);
            final boolean liked = descriptor.isLikedByMe();

            AppController.getInstance().getDataService()
                .likeLansator(descriptor.lansatorId,
                    new Response.Listener<String>() {
                      @Override
                      public void onResponse(String response) {
                      }
                    }, new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                        if (descriptor.isLikedByMe() == liked) {
                          if (liked) {
                            descriptor.likes--;
                          } else {
                            descriptor.likes++;
                          }
                          descriptor.setLikedByMe(!liked);
                          FeedListAdapter.this.notifyDataSetChanged();
                        }
                      }
                    });
          }

        }
      };

      // Any fragment tagged "dialog" is removed in the same transaction, so only one comments
      // dialog exists. The transaction goes on the back stack and is committed by show().
      final View.OnClickListener commentListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          FragmentTransaction ft = ((TabActivity) context).getSupportFragmentManager().beginTransaction();
          Fragment prev = ((TabActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
          if (prev != null) {
            ft.remove(prev);
          }
          ft.addToBackStack(null);

          // Create and show the dialog.
          DialogFragment newFragment = CommentsFragment.newInstance(descriptor);
          newFragment.setShowsDialog(true);
          newFragment.show(ft, "dialog");
        }
      };

      // Listeners are set on every bind because rows are recycled; each bind replaces handlers
      // that captured an earlier descriptor.
      likeButton.setVisibility(View.VISIBLE);
      likesCount.setVisibility(View.VISIBLE);
      likeButton.setOnClickListener(likeListener);
      likeButton.setSelected(descriptor.isLikedByMe());

      commentsButton.setVisibility(View.VISIBLE);
      commentsButton.setOnClickListener(commentListener);
      commentsCount.setOnClickListener(commentListener);

      // The echo count also opens the echo dialog.
      privateIcon.setOnClickListener(galleryListener);
      echoButton.setOnClickListener(galleryListener);
      echoCount.setOnClickListener(galleryListener);

      // A private item shows only the private icon, and the echo icon loses its listener, so the
      // dialog opens from the private icon. Otherwise the private icon is hidden and loses its
      // listener.
      if (descriptor.isPrivate) {
        privateIcon.setVisibility(View.VISIBLE);
        echoButton.setVisibility(View.INVISIBLE);
        echoButton.setVisibility(View.INVISIBLE);
        echoButton.setOnClickListener(null);
        echoButton.setOnClickListener(null);
      } else {
        privateIcon.setVisibility(View.INVISIBLE);
        privateIcon.setOnClickListener(null);
        echoButton.setVisibility(View.VISIBLE);
        echoCount.setVisibility(View.VISIBLE);
        echoButton.setSelected(descriptor.isRefyusedByMe());
      }
    }

  }

  /**
   * Gives FeedDecider every descriptor currently bound to a view. It also passes the hashCode of
   * those whose lansator is in the visible area, so it can set the display priorities over the whole
   * list.
   */
  private void notifyFeedDecider() {
    // A ConcurrentModificationException thrown during this pass is logged, and FeedDecider is not
    // updated for that pass.
    try {
      List<LansatorDescriptor> exceptionsList = new ArrayList<>();
      List<Integer> visibleLansatorViews = new ArrayList<>();
      for (FeedImageView f: mFeedImageViews) {
        if (f.getItem() != null) {
          exceptionsList.add(f.getItem());
          if (f.isLansatorInTheVisibleArea()) {
              // hashCode here is a field of the descriptor, not Object.hashCode().
              visibleLansatorViews.add(f.getItem().hashCode);
          }
        }
      }
      FeedDecider.getInstance().setExceptionList(exceptionsList);
      FeedDecider.getInstance().displayPrioritiesTable(lansatorDescriptors, visibleLansatorViews);
    } catch (ConcurrentModificationException e) {
      Log.e(TAG, "Exception in notifyFeedDecider", e);
    }
  }

  /**
   * Passes the first visible position and the visible count to every registered view, from the
   * last one to the first; null entries are skipped and totalItemCount is not used.
   */
  public void scrolling (int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {

    if (mFeedImageViews.size() > 0) {
      for (int i = mFeedImageViews.size()-1; i >= 0; i--) {
        FeedImageView j = mFeedImageViews.get(i);
        if (j != null) j.touchingTheListView (firstVisibleItem, visibleItemCount);
      }
    }
  }

  /**
   * Recomputes the FeedDecider priorities from the views as they stand when scrolling ends.
   */
  public void scrollingStopped () {
    notifyFeedDecider();
  }

  @Override
  public int getCount() {
    return lansatorDescriptors.size();
  }

  public GalleryItem getGalleryItem() {
    return galleryItem;
  }

  @Override
  public LansatorDescriptor getItem(int position) {
    return lansatorDescriptors.get(position);
  }

  /**
   * Returns item ID based on its position.
   *
   * @param position item	position
   * @return item ID
   */
  @Override
  public long getItemId(int position) {
    // The id is the position, so ids shift when items are removed from the list.
    return position;
  }

  /**
   * Type 0 for portrait items, 1 for landscape items.
   */
  public int getItemViewType(int position) {
    return getItem(position).isPortrait() ? TYPE_PORTRAIT : TYPE_LANDSCAPE;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    System.currentTimeMillis();
    final Context context = parent.getContext();

    if (inflater == null)
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Done once per adapter. With 1080 px the margins are 86 (portrait) and 21 (landscape).
    if (mScreenWidth == -1) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      mScreenWidth = metrics.widthPixels;
      portraitMargin = (int)(mScreenWidth * 0.08);
      landscapeMargin = (int)(mScreenWidth * 0.02);
    }

    boolean isFeedElementRecycled = false;
    // A convertView is reused only when its root has the feed_element_main_layout id; anything
    // else is replaced by a fresh inflation. The resulting flag is passed to f.setItem.
    if (convertView == null || convertView.getId() != R.id.feed_element_main_layout) {
      convertView = inflater.inflate(R.layout.feed_item, parent, false);
    } else {
      isFeedElementRecycled = true;
    }
    if (convertView == null) {
      convertView = new View(context);
    } else {

      final LansatorDescriptor descriptor = getItem(position);
      // Same object as descriptor; the tilt runnable reads its tilts field.
      final LansatorDescriptor item = descriptor;


      FeedImageView f = (FeedImageView) ViewHolder.get(convertView, R.id.feed_item_content);

      CardView cardContainer = (CardView) ViewHolder.get(convertView, R.id.card_view);
      descriptor.getRatio();

      int marginSizePixels;
      double ratioForPortraitSetup;

      if (descriptor.isPortrait()) {
        marginSizePixels = portraitMargin;
        ratioForPortraitSetup = PORTRAIT_RATIO;
      } else {
        marginSizePixels = landscapeMargin;
        ratioForPortraitSetup = LANDSCAPE_RATIO;
      }

      // Worked example at 1080 px: portrait width 1080 − 2·86 = 908 and height 908 / 0.7903 ≈
      // 1148.96, truncated to 1148; landscape width 1038 and height ≈ 826.99, truncated to 826.
      int newWidth = mScreenWidth - marginSizePixels * 2;
      int newHeight = (int) (newWidth / ratioForPortraitSetup);


      if (cardContainer != null) {
        // The card's parent must be a RelativeLayout, or this cast throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardContainer.getLayoutParams();
        layoutParams.height = newHeight;
        layoutParams.width = newWidth;
        layoutParams.leftMargin = marginSizePixels;
        layoutParams.rightMargin = marginSizePixels;
        cardContainer.setLayoutParams(layoutParams);
      }
      // The position and registration come before setItem, so addImageView still sees the view
      // with no item the first time the view is bound.
      f.setPositionInFeed(position);
      addImageView(f);
      f.setParentFragment(parentFragment);
      f.setItem(descriptor, isFeedElementRecycled);


      /**
       * Set the author name.
       */
      TextView authorName = (TextView) ViewHolder.get(convertView, R.id.user_name);
      ImageView authorAvatar = (ImageView) ViewHolder.get(convertView, R.id.user_avatar);
      Glide.a(authorAvatar);
      // E.g. the name "sample" is shown as "@sample".
      String author = String.format("@%s", descriptor.name);

      authorName.setText(author);

      /**
       * Set if the author is a verified user.
       */
      ImageView verifiedIcon = (ImageView) ViewHolder.get(convertView, R.id.author_verified_icon);
      if (descriptor.getOwner() != null && descriptor.getOwner().isVerified()) {
        verifiedIcon.setVisibility(View.VISIBLE);
      } else {
        verifiedIcon.setVisibility(View.GONE);
      }


      // The owner (possibly null) is stored as a tag on the name and the avatar, so it can be read
      // back from those views.
      authorName.setTag(descriptor.getOwner());
      authorAvatar.setTag(R.id.tag_object, descriptor.getOwner());

      // With no owner the placeholder avatar is set directly instead of loading a thumbnail.
      if (descriptor.getOwner() != null) {
        ImageHelper.loadCircleImage(
                  Glide.b(context),
                  context.getResources(),
                  descriptor.getOwner().getThumb(),
                  ContextCompat.getDrawable(context, R.drawable.ic_avatar_placeholder),
                  authorAvatar, 0);
      } else {
        authorAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_avatar_placeholder));
      }


      View featureIcon = ViewHolder.get(convertView, R.id.featured_icon);
      TextView echoName = (TextView) ViewHolder.get(convertView, R.id.user_name_echo);
      View echoIcon = ViewHolder.get(convertView, R.id.refyuser_icon);

      if (descriptor.isRefyused()) {
        echoIcon.setVisibility(View.VISIBLE);
        echoName.setVisibility(View.VISIBLE);
        featureIcon.setVisibility(View.GONE);
        if (descriptor.isRefyusedBy()) {
          String s = descriptor.getRefyusedBy().getDisplayName();

          echoName.setText(s);
          final FeedUserItem refyuser = new FeedUserItem();
          refyuser.setUserName(descriptor.getRefyusedBy().getUserName());
          refyuser.setDisplayName(descriptor.getRefyusedBy().getDisplayName());

          echoName.setTag(refyuser);

        } else if (descriptor.isRefyusedByMe()) {
          echoName.setText(AppController.getMe().getUsername());
        }
      } else {
        // A non-echoed item hides the echo markers but keeps their space, and shows the featured
        // icon only for featured items.
        echoName.setVisibility(View.INVISIBLE);
        echoIcon.setVisibility(View.INVISIBLE);
        if (descriptor.isFeatured()) {
          featureIcon.setVisibility(View.VISIBLE);
        } else {
          featureIcon.setVisibility(View.GONE);
        }
      }


      doSocialButtons(convertView, descriptor);

      /**
       * Set the image description.
       */
      final TextView description = (TextView) ViewHolder.get(convertView, R.id.feed_item_description);
      FeedBottomLineLinearLayout bottomLine = (FeedBottomLineLinearLayout) ViewHolder.get(convertView, R.id.feed_item_bottom_container);
      // TextUtils.isEmpty also covers null, so a null status hides the description and the bottom
      // line is told there is no description line.
      if (TextUtils.isEmpty(descriptor.status)) {
        bottomLine.withDescriptionLineVisible(false);
        description.setVisibility(View.GONE);
      } else {
        bottomLine.withDescriptionLineVisible(true);
        description.setVisibility(View.VISIBLE);
        int textColor = UIHelper.getThemeColor(context, android.R.attr.textColorPrimary);
        // Hashtags use the theme's primary text color; setLinks runs after setText so that it
        // works on the current text.
        HashTags hashTags = new HashTags(textColor);
        description.setText(descriptor.status);
        hashTags.setLinks(description);
      }
      /**
       * Set the tilts.
       */
      final TextView tilts = (TextView) ViewHolder.get(convertView, R.id.feed_item_tilts);
      tilts.setText(NumberFormat.getInstance().format(descriptor.tilts));


      f.registerTiltListener(new TiltListener() {
        @Override
        public void onTilt(String lansatorId, int tiltsC) {
          // The listener only reacts to this row's lansator. It posts to the view so the text is set
          // on the UI thread. It shows the stored count plus tiltsC, leaving the descriptor
          // unchanged.
          if (descriptor.lansatorId.equals(lansatorId)) {
            tilts.post(new Runnable() {
              @Override
              public void run() {
                // E.g. stored tilts 40 and tiltsC 3 show "43".
                tilts.setText(NumberFormat.getInstance().format(item.tilts + tiltsC));
              }
            });
          }
        }
      });

    }

    return convertView;
  }

  @Override
  public int getViewTypeCount() {
    // Two types: portrait and landscape.
    return TYPE_MAX_COUNT;
  }


  public boolean isGallery() {
    return galleryItem != null;
  }

  /**
   * Does not redraw: it affects the echo dialog on its next opening and views that addImageView
   * registers later.
   */
  public void setGalleryItem(final GalleryItem galleryItem) {
    this.galleryItem = galleryItem;
  }

  public void setParentFragment(FeedFragment feed) { parentFragment = feed; }


  @Deprecated
  public void touching() {
  }

}
