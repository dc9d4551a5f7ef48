/*
 * Regroups a list of lansator descriptors into feed rows and binds each row's widgets for a list
 * view. notifyDataSetChanged builds landscape rows that hold one descriptor and portrait rows that
 * hold up to two. getView inflates or reuses the matching layout, hands the descriptors to
 * FeedImageView instances, and draws names, badges and like and echo controls. Each image view
 * seen with no item yet is kept, so scroll events reach it and the FeedDecider learns which
 * descriptors are bound and on screen. Like and echo taps change the descriptor at once and undo
 * the change if the request fails. The row list stays empty until notifyDataSetChanged runs.
 */
package com.beltevik.lansator.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Positions passed to getCount, getItem and getView index the regrouped rows in
 * organizedFeedItems, not lansatorDescriptors, so one position can stand for two descriptors.
 */
public class FeedListAdapterNew extends BaseAdapter {
    /**
     * The hosting activity. It supplies the layout inflater and handles gallery removal, gallery
     * creation, navigation and the own-gallery list shown in the echo dialog.
     */
    TabActivity context;
    /**
     * Read by getView for newly inflated rows 0 and 1 and passed to every bound FeedImageView. It
     * must be set before row 0 or 1 is inflated, because isGallery is called on it there.
     */
    public FeedFragment parentFragment = null;
    /**
     * The caller's list, kept by reference and not copied. Changes made by the caller, and
     * removals made by the remove-from-gallery button, both show up at the next
     * notifyDataSetChanged.
     */
    List<LansatorDescriptor> lansatorDescriptors;
    private static final String TAG = FeedListAdapterNew.class
            .getSimpleName();
    private static final boolean VERBOSE = false;
    private LayoutInflater inflater;
    /**
     * View type ids returned by getItemViewType. TYPE_MAX_COUNT is 2, so the ids 0 and 1 stay in
     * the range [0, getViewTypeCount) that the list view needs for recycling by type.
     */
    private static final int TYPE_LANDSCAPE = 1;
    private static final int TYPE_PORTRAIT = 0;
    private static final int TYPE_MAX_COUNT = TYPE_LANDSCAPE + 1;
    /**
     * Used in gallery fragments.
     */
    GalleryItem galleryItem = null;

    /**
     * Rows shown by the list, rebuilt from scratch on each notifyDataSetChanged. Each entry is
     * either a LandscapeFeedItem or a PortraitFeedItem.
     */
    private List<OrganizedFeedItem> organizedFeedItems = new ArrayList<>();


    /**
     * Every FeedImageView registered by addImageView. Entries are added and not removed here, and
     * both scrolling and notifyFeedDecider walk this list.
     */
    private ArrayList<FeedImageView> mFeedImageViews;

    /**
     * Leaves organizedFeedItems empty, so getCount returns 0 and nothing is drawn until
     * notifyDataSetChanged groups the descriptors.
     */
    public FeedListAdapterNew(TabActivity context, List<LansatorDescriptor> lansatorDescriptors) {
        this.context = context;
        this.lansatorDescriptors = lansatorDescriptors;
        mFeedImageViews = new ArrayList();
    }

    /**
     * Add a feed image view
     *
     * @param feedImageView
     */
    private void addImageView(FeedImageView feedImageView) {
        boolean feedImageViewAlreadyExists = false;

        // Duplicates are found by reference with a linear scan over every registered view. The
        // scan does not stop at the first match.
        int count = mFeedImageViews.size();

        if (count > 0) {
            for (int i = 0; i < count; i++) {

                if (mFeedImageViews.get(i) == feedImageView) {
                    feedImageViewAlreadyExists = true;
                }


            }
        }

        // A view is registered only while it holds no item. In getView this is true of a newly
        // inflated view, because addImageView runs before setItem. The current galleryItem is
        // copied onto the view only at this point, so a later setGalleryItem does not reach views
        // that are already registered.
        if (feedImageView.getItem() == null && !feedImageViewAlreadyExists) {


            feedImageView.setGalleryItem(galleryItem);
            mFeedImageViews.add(feedImageView);

        }

    }

    /**
     * Binds the first slot's controls, which landscape rows and the left portrait slot use.
     */
    private void doSocialButtons(final View view, final LansatorDescriptor descriptor) {
        doSocialButtons(view, descriptor, true);
    }

    /**
     * firstItem chooses between two sets of ids. The plain ids serve a landscape row or the left
     * portrait slot, and the ids ending in 2 serve the right portrait slot. Each call builds new
     * listeners and attaches them again, so calling it after the descriptor changes redraws that
     * slot's controls.
     */
    final void doSocialButtons(final View view, final LansatorDescriptor descriptor, final boolean firstItem) {
        final View likeButton;
        final View likedIcon;
        final View echoButton;
        final View echoedIcon;
        final View privateIcon;
        if (firstItem) {
            likeButton = ViewHolder.get(view, R.id.feedMainLikeIndicator);
            echoButton = ViewHolder.get(view, R.id.feedEchoIndicator);
            likedIcon = ViewHolder.get(view, R.id.feedMainLikedIndicator);
            echoedIcon = ViewHolder.get(view, R.id.feedEchoedIndicator);
            privateIcon = ViewHolder.get(view, R.id.feedLockedIndicator);
        } else {
            likeButton = ViewHolder.get(view, R.id.feedMainLikeIndicator2);
            echoButton = ViewHolder.get(view, R.id.feedEchoIndicator2);
            likedIcon = ViewHolder.get(view, R.id.feedMainLikedIndicator2);
            echoedIcon = ViewHolder.get(view, R.id.feedEchoedIndicator2);
            privateIcon = ViewHolder.get(view, R.id.feedLockedIndicator2);
        }

        // A null descriptor hides all five controls and attaches no listeners.
        if (descriptor == null) {
            likeButton.setVisibility(View.INVISIBLE);
            likedIcon.setVisibility(View.INVISIBLE);
            echoButton.setVisibility(View.INVISIBLE);
            echoedIcon.setVisibility(View.INVISIBLE);
            privateIcon.setVisibility(View.INVISIBLE);
        } else {


            final OnClickListener likeListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count and flag are changed and the row redrawn before the request is
                    // sent. If the request fails, the error handler changes them back.
                    if (AppController.getInstance().isLoggedElseDoLogin()) {
                        // Example: 5 likes and not liked becomes 6 likes and liked. A failed
                        // request then finds the item liked and returns it to 5 and not liked.
                        if (descriptor.isLikedByMe()) {
                            descriptor.likes--;
                            descriptor.setLikedByMe(false);
                        } else {
                            CountlyEvents.registerLike();
                            descriptor.likes++;
                            descriptor.setLikedByMe(true);
                        }
                        // Redraws only this slot's controls, so the new state shows before the
                        // server answers.
                        doSocialButtons(view, descriptor, firstItem);
                        AppController.getInstance().getDataService().likeLansator(descriptor.lansatorId,

                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {

                                    }

                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // The undo flips whatever state the descriptor holds when
                                        // the error arrives. It does not restore a saved copy of
                                        // the state from before the tap.
                                        if (descriptor.isLikedByMe()) {
                                            descriptor.likes--;
                                            descriptor.setLikedByMe(false);
                                        } else {
                                            descriptor.likes++;
                                            descriptor.setLikedByMe(true);
                                        }
                                        // Rebuilds the rows and redraws the whole list, not just
                                        // this slot.
                                        notifyDataSetChanged();
                                    }
                                }
                        );

                    }
                }

            };
            // Opens a dialog for echoing, unechoing and gallery actions. The private icon, the
            // echoed icon and the echo button of one slot all share this listener.
            final OnClickListener echoListener = new OnClickListener() {


                // Clearing the three icons' listeners while the dialog is open means a second tap
                // cannot open another dialog.
                private void disableEchoListeners() {
                    privateIcon.setOnClickListener(null);
                    echoedIcon.setOnClickListener(null);
                    echoButton.setOnClickListener(null);
                }

                final void enableEchoListeners(final OnClickListener echoListener) {

                    privateIcon.setOnClickListener(echoListener);
                    echoedIcon.setOnClickListener(echoListener);
                    echoButton.setOnClickListener(echoListener);
                }

                @Override
                public void onClick(View v) {

                    disableEchoListeners();

                    // Keeps a reference to this listener instance so the dismiss callback can
                    // attach it again.
                    final OnClickListener echoListener = this;
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                    dialog.setContentView(R.layout.my_echo_dialog);
                    dialog.setCancelable(true);
                    // Cancel, the back key and each button that closes the dialog all reach this
                    // callback, so the icons get their listener back however the dialog closes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            enableEchoListeners(echoListener);
                        }

                    });
                    dialog.findViewById(R.id.echo_cancel).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }

                    });
                    final View tvEcho = dialog.findViewById(R.id.button_echo);
                    final View tvUnecho = dialog.findViewById(R.id.button_unecho);
                    final View btnCreateGallery = dialog.findViewById(R.id.button_new_gallery);
                    final View btnRemove = dialog.findViewById(R.id.button_remove_from_gallery);

                    final OwnGalleriesListView ownGalleriesListView = (OwnGalleriesListView) dialog.findViewById(R.id.ownGaleriesListView);
                    // In the user's own gallery, the dialog offers removal in place of the gallery
                    // list and the create button.
                    if (isGallery()
                            && getGalleryItem().isOwnGalleries()) {
                        btnCreateGallery.setVisibility(View.GONE);
                        btnRemove.setVisibility(View.VISIBLE);
                        btnRemove.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The dialog is closed before the descriptor leaves the shared
                                // list.
                                dialog.dismiss();
                                context.removeItemFromGallery(descriptor, galleryItem);
                                lansatorDescriptors.remove(descriptor);
                                // Removing the last item sets the gallery count to 0 and leaves
                                // the screen. Otherwise the rows are rebuilt without the removed
                                // item.
                                if (lansatorDescriptors.size() <= 0) {
                                    galleryItem.setFyuses(0);
                                    context.onBackPressed();
                                } else {
                                    notifyDataSetChanged();
                                }
                            }

                        });
                        ownGalleriesListView.setVisibility(View.GONE);
                    } else {
                        // Picking a gallery in the list only closes the dialog from here.
                        SimpleListener simpleListener = new SimpleListener() {
                            @Override
                            public void onResult(GalleryItem gallery) {
                                dialog.dismiss();
                            }

                        };
                        // Lists the user's galleries without echoes. The adapter receives this
                        // descriptor's id through setFeedItem.
                        FeedOwnGalleriesListAdapter ownGalleries = new FeedOwnGalleriesListAdapter(context, context.getOwnGalleryItemsWithoutEchoes());
                        ownGalleries.setFeedItem(descriptor.lansatorId);
                        ownGalleries.setListener(simpleListener);
                        ownGalleriesListView.setAdapter(ownGalleries);
                        ownGalleries.notifyDataSetChanged();
                        btnCreateGallery.setVisibility(View.VISIBLE);
                        btnRemove.setVisibility(View.GONE);
                        btnCreateGallery.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Bundle args = new Bundle();
                                // A new, empty gallery with a count of 0. This local variable
                                // hides the adapter's galleryItem field.
                                GalleryItem galleryItem = new GalleryItem();
                                galleryItem.setFyuses(0);
                                args.putSerializable("galleryItem", galleryItem);
                                // Runs when the edit screen reports the new gallery, and assigns
                                // this lansator to it only when the descriptor and its id are not
                                // null.
                                GalleryChangedListener cl = new GalleryChangedListener() {

                                    @Override
                                    public void onGalleryChangedListener(GalleryItem galleryItem) {
                                        if (descriptor != null && descriptor.lansatorId != null) {
                                            context.makeGalleryAndAssign(galleryItem, descriptor.lansatorId);
                                        }
                                    }

                                };
                                GalleryEditFragment segueFragment = new GalleryEditFragment();
                                segueFragment.setIsNewGallery(true);
                                // The lansator id and the tag go into the same Bundle that already
                                // holds the gallery item. That Bundle is passed both to
                                // setArguments and to segueWithArgs.
                                args.putString("lansatorId", descriptor.lansatorId);
                                args.putString("tag", "new_gallery");
                                segueFragment.setArguments(args);
                                segueFragment.setListener(cl);
                                context.getInstance().segueWithArgs(segueFragment, args, "new_gallery");
                            }

                        });
                    }
                    // Private items offer neither echo nor unecho. For other items exactly one of
                    // the two shows, chosen by isRefyusedByMe.
                    if (descriptor.isPrivate) {
                        tvEcho.setVisibility(View.GONE);
                        tvUnecho.setVisibility(View.GONE);
                    } else {
                        if (descriptor.isRefyusedByMe()) {
                            tvEcho.setVisibility(View.GONE);
                            tvUnecho.setVisibility(View.VISIBLE);
                        } else {
                            tvUnecho.setVisibility(View.GONE);
                            tvEcho.setVisibility(View.VISIBLE);
                        }
                    }
                    // One handler serves both buttons because it toggles on the descriptor's
                    // current state. For example, 3 echoes and not echoed becomes 4 and echoed,
                    // and a failed request brings it back to 3 and not echoed.
                    OnClickListener echoClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Nothing changes and no request is sent unless isLoggedElseDoLogin
                            // returns true.
                            if (AppController.getInstance().isLoggedElseDoLogin()) {
                                if (descriptor.isRefyusedByMe()) {
                                    descriptor.echoes--;
                                    descriptor.setRefyusedByMe(false);
                                } else {
                                    CountlyEvents.registerEcho();
                                    descriptor.echoes++;
                                    descriptor.setRefyusedByMe(true);
                                }
                                doSocialButtons(view, descriptor, firstItem);
                                AppController.getInstance().getDataService().refyuse(descriptor.lansatorId,


                                        new com.android.volley.Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String arg0) {

                                            }

                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                if (descriptor.isRefyusedByMe()) {
                                                    descriptor.echoes--;
                                                    descriptor.setRefyusedByMe(false);
                                                } else {
                                                    descriptor.echoes++;
                                                    descriptor.setRefyusedByMe(true);
                                                }
                                                notifyDataSetChanged();
                                            }
                                        }
                                );

                            }
                        }

                    };
                    tvEcho.setOnClickListener(echoClickListener);
                    tvUnecho.setOnClickListener(echoClickListener);
                    // The window is set up after show: pinned to the bottom, full width, and as
                    // tall as its content.
                    dialog.show();
                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    final Window window = dialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);

                }

            };
            // A liked item shows only the liked icon and an unliked item shows only the like
            // button. The listener goes on whichever one is visible, so a single tap toggles in
            // either direction.
            if (descriptor.isLikedByMe()) {
                likeButton.setVisibility(View.INVISIBLE);
                likedIcon.setVisibility(View.VISIBLE);
                likedIcon.setOnClickListener(likeListener);
            } else {
                likeButton.setVisibility(View.VISIBLE);
                likeButton.setOnClickListener(likeListener);
                likedIcon.setVisibility(View.INVISIBLE);
            }


            // Private items show only the lock icon, which still opens the echo dialog for its
            // gallery actions. Public items show the echoed icon or the echo button, depending on
            // isRefyusedByMe.
            if (descriptor.isPrivate) {
                privateIcon.setVisibility(View.VISIBLE);
                privateIcon.setOnClickListener(echoListener);
                echoButton.setVisibility(View.INVISIBLE);
                echoedIcon.setVisibility(View.INVISIBLE);
            } else {
                privateIcon.setVisibility(View.INVISIBLE);
                if (descriptor.isRefyusedByMe()) {
                    echoButton.setVisibility(View.INVISIBLE);
                    echoedIcon.setVisibility(View.VISIBLE);
                    echoedIcon.setOnClickListener(echoListener);
                } else {
                    echoButton.setVisibility(View.VISIBLE);
                    echoButton.setOnClickListener(echoListener);
                    echoedIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Decided by the row's class, not by the descriptor's rotation mode.
     */
    private boolean isPortrait(final int position) {
        return getItemViewType(position) == TYPE_PORTRAIT;
    }

    /**
     * This call is going to update the view visibility priorities.
     * The feed decider will be called with all non-null feed image view items.
     */
    private void notifyFeedDecider() {


        try {
            // Every registered view that holds a descriptor goes into the exception list. The hash
            // of each one in the visible area goes into visibleHashes. The decider then ranks the
            // whole descriptor list against those visible hashes.
            List<LansatorDescriptor> exceptionList = new ArrayList<LansatorDescriptor>();
            List<Integer> visibleHashes = new ArrayList<Integer>();
            for (FeedImageView feedImageView : mFeedImageViews) {
                if (feedImageView.getItem() != null) {
                    exceptionList.add(feedImageView.getItem());
                    if (feedImageView.isLansatorInTheVisibleArea()) {
                        visibleHashes.add(feedImageView.getItem().hashCode);
                    }
                }
            }
            FeedDecider.getInstance().setExceptionList(exceptionList);

            FeedDecider.getInstance().displayPrioritiesTable(lansatorDescriptors, visibleHashes);
        } catch (ConcurrentModificationException cme) {
            Log.e(TAG, "Exception in notifyFeedDecider", cme);
        }


    }

    @Override
    public int getCount() {
        // Counts rows, not descriptors. For example, five portrait descriptors give three rows.
        return organizedFeedItems.size();
    }

    public GalleryItem getGalleryItem() {
        return galleryItem;
    }

    @Override
    public OrganizedFeedItem getItem(int position) {
        return organizedFeedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a different row after a rebuild regroups
        // the descriptors.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a LandscapeFeedItem counts as portrait, which matches the
        // PortraitFeedItem cast in getView.
        if (getItem(position) instanceof LandscapeFeedItem) {

            return TYPE_LANDSCAPE;
        } else {
            return TYPE_PORTRAIT;
        }


    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        System.currentTimeMillis();
        // Fetched from the activity on the first call and reused afterwards.
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        // Tells setItem whether the view was recycled from another row.
        boolean reused = true;

        // The list view hands back only a view of the same type, so a recycled view already has
        // the right layout for this row.
        if (convertView == null) {
            reused = false;
            if (isPortrait(position)) {
                convertView = inflater.inflate(R.layout.feed_portrait_item, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.feed_item_new, parent, false);
            }

            // Position is checked first, so parentFragment is read only for rows 0 and 1. The
            // white background is set only when a row is inflated, not when a view is recycled
            // into it.
            if (position < 2 && parentFragment.isGallery()) {
                convertView.setBackgroundColor(Color.WHITE);
            }


        }


        //===================== 1/4 FEED IMAGE VIEW 1 =============================================================

        FeedImageView lansatorImageView1;
        // The left or only image view has a different id in each layout.
        if (isPortrait(position)) {
            lansatorImageView1 = ViewHolder.get(convertView, R.id.lansator_image_view11);
        } else {
            lansatorImageView1 = ViewHolder.get(convertView, R.id.lansator_image_view);
        }

        lansatorImageView1.setPositionInFeed(position);
        // Registered before setItem, so a newly inflated view, which has no item yet, passes
        // addImageView's check.
        addImageView(lansatorImageView1);

        lansatorImageView1.setParentFragment(parentFragment);


        //===================== 2/4 LANSATOR ITEM=====================================================================

        OrganizedFeedItem item = organizedFeedItems.get(position);


        //===================== 3/4 FEED IMAGE VIEW 2 =============================================================

        if (isPortrait(position)) {
            // The right portrait slot's image view is registered the same way, even when that slot
            // will stay empty.
            FeedImageView lansatorImageView2 = ViewHolder.get(convertView, R.id.lansator_image_view12);
            lansatorImageView2.setPositionInFeed(position);
            addImageView(lansatorImageView2);

            lansatorImageView2.setParentFragment(parentFragment);
        }


        //===================== 4/4 PUT FEED ITEM INTO ROW HOLDER ==================================================

        LansatorDescriptor lansatorDescriptor = null;

        // Landscape rows bind one descriptor. Portrait rows bind item1 on the left and item2,
        // which may be null, on the right.
        if (item instanceof LandscapeFeedItem) {


            lansatorDescriptor = ((LandscapeFeedItem) item).item1;

            doSocialButtons(convertView, lansatorDescriptor);

            TextView lansatorName = ViewHolder.get(convertView, R.id.tvLansatorName);

            lansatorName.setText(lansatorDescriptor.name);

            ImageView verifiedBadge = (ImageView) ViewHolder.get(convertView, R.id.verifiedBadge11);

            // The verified badge shows only when there is an owner and that owner is verified. A
            // missing owner hides it.
            if (lansatorDescriptor.getOwner() != null) {

                boolean verified = lansatorDescriptor.getOwner().isVerified();
                if (verified) {
                    verifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    verifiedBadge.setVisibility(View.GONE);
                }

            } else {
                verifiedBadge.setVisibility(View.GONE);
            }


            lansatorImageView1.setItem(lansatorDescriptor, reused);
            // The owner object is stored as the name view's tag.
            lansatorName.setTag(lansatorDescriptor.getOwner());

            View featured = ViewHolder.get(convertView, R.id.featured_indicator);

            TextView echoedBy = (TextView) ViewHolder.get(convertView, R.id.echoed_by);
            View echoedIndicator = ViewHolder.get(convertView, R.id.echoed_indicator);

            // Landscape rows show the echoed-by line only when another user echoed the item, and
            // then hide the featured marker. Otherwise the featured marker follows isFeatured.
            if (lansatorDescriptor.isRefyusedBy()) {
                echoedIndicator.setVisibility(View.VISIBLE);
                echoedBy.setVisibility(View.VISIBLE);
                featured.setVisibility(View.GONE);
                echoedBy.setText(lansatorDescriptor.getRefyusedBy().getDisplayName());


                // The tag carries the echoing user's user name and display name in a FeedUserItem.
                FeedUserItem user = new FeedUserItem();
                user.setUserName(lansatorDescriptor.getRefyusedBy().getUserName());
                user.setDisplayName(lansatorDescriptor.getRefyusedBy().getDisplayName());
                echoedBy.setTag(user);
            } else {
                echoedBy.setVisibility(View.INVISIBLE);
                echoedIndicator.setVisibility(View.INVISIBLE);
                if (lansatorDescriptor.isFeatured()) {
                    featured.setVisibility((View.VISIBLE));
                } else {
                    featured.setVisibility((View.GONE));
                }
            }


        } else {


            // Binds the left slot the same way as the landscape branch, except for the echo line
            // below.
            lansatorDescriptor = ((PortraitFeedItem) item).item1;

            doSocialButtons(convertView, lansatorDescriptor);

            TextView lansatorName = ViewHolder.get(convertView, R.id.tvLansatorName);

            lansatorName.setText(lansatorDescriptor.name);

            ImageView verifiedBadge = (ImageView) ViewHolder.get(convertView, R.id.verifiedBadge11);

            if (lansatorDescriptor.getOwner() != null) {

                boolean verified = lansatorDescriptor.getOwner().isVerified();
                if (verified) {
                    verifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    verifiedBadge.setVisibility(View.GONE);
                }

            } else {
                verifiedBadge.setVisibility(View.GONE);
            }


            lansatorImageView1.setItem(lansatorDescriptor, reused);


            // The same right-slot image view that was registered earlier in this call.
            FeedImageView lansatorImageView2 = ViewHolder.get(convertView, R.id.lansator_image_view12);


            lansatorName.setTag(lansatorDescriptor.getOwner());

            View featured = ViewHolder.get(convertView, R.id.featured_indicator);

            TextView echoedBy = (TextView) ViewHolder.get(convertView, R.id.echoed_by);
            View echoedIndicator = ViewHolder.get(convertView, R.id.echoed_indicator);

            // Unlike landscape rows, the echo line here shows for any echoed item. It shows the
            // echoer's display name when another user echoed the item, or the current user's user
            // name when this user did.
            if (lansatorDescriptor.isRefyused()) {
                echoedIndicator.setVisibility(View.VISIBLE);
                echoedBy.setVisibility(View.VISIBLE);
                featured.setVisibility(View.GONE);

                if (lansatorDescriptor.isRefyusedBy()) {
                    echoedBy.setText(lansatorDescriptor.getRefyusedBy().getDisplayName());

                    FeedUserItem user = new FeedUserItem();
                    user.setUserName(lansatorDescriptor.getRefyusedBy().getUserName());
                    user.setDisplayName(lansatorDescriptor.getRefyusedBy().getDisplayName());
                    echoedBy.setTag(user);
                } else if (lansatorDescriptor.isRefyusedByMe()) {
                    echoedBy.setText(AppController.getMe().getUsername());
                }
            } else {
                echoedBy.setVisibility(View.INVISIBLE);
                echoedIndicator.setVisibility(View.INVISIBLE);
                if (lansatorDescriptor.isFeatured()) {
                    featured.setVisibility((View.VISIBLE));
                } else {
                    featured.setVisibility((View.GONE));
                }
            }

            // From here the variable holds the right slot's descriptor, which is null when a
            // portrait row was left unpaired.
            lansatorDescriptor = ((PortraitFeedItem) item).item2;


            TextView lansatorName2 = ViewHolder.get(convertView, R.id.tvLansatorName2);
            TextView echoedBy2 = (TextView) ViewHolder.get(convertView, R.id.echoed_by2);
            View featured2 = ViewHolder.get(convertView, R.id.featured_indicator2);
            View echoedIndicator2 = ViewHolder.get(convertView, R.id.echoed_indicator2);
            ImageView verifiedBadge2 = (ImageView) ViewHolder.get(convertView, R.id.verifiedBadge12);


            View secondItemContainer = ViewHolder.get(convertView, R.id.secondItemContainer);
            View leftEmptyView = ViewHolder.get(convertView, R.id.left_empty_view);

            //===================== HANDLE CASE WHEN SECOND ITEM DOES NOT EXIST ================================


            if (lansatorDescriptor == null) {

                // An empty right slot hides its container and every widget in it, and gets no
                // social buttons.
                secondItemContainer.setVisibility(View.INVISIBLE);
                lansatorImageView2.setVisibility(View.INVISIBLE);
                lansatorName2.setVisibility(View.INVISIBLE);
                featured2.setVisibility(View.GONE);
                echoedBy2.setVisibility(View.INVISIBLE);
                echoedIndicator2.setVisibility(View.INVISIBLE);
                verifiedBadge2.setVisibility(View.GONE);


            } else {
                // Restores the slot only when it is hidden. That happens when this recycled view
                // last showed a row with no second item.
                if (secondItemContainer.getVisibility() != View.VISIBLE) {
                    secondItemContainer.setVisibility(View.VISIBLE);
                    // leftEmptyView is null-checked. When it is found, it is hidden once the right
                    // slot shows.
                    if (leftEmptyView != null) {
                        leftEmptyView.setVisibility(View.GONE);
                    }
                    lansatorImageView2.setVisibility(View.VISIBLE);
                    lansatorName2.setVisibility(View.VISIBLE);
                }
            }

            if (lansatorDescriptor != null) {


                // Binds the right slot's controls, the ones with ids ending in 2.
                doSocialButtons(convertView, lansatorDescriptor, false);

                lansatorName2.setText(lansatorDescriptor.name);


                if (lansatorDescriptor != null && lansatorDescriptor.getOwner() != null) {

                    boolean verified = lansatorDescriptor.getOwner().isVerified();
                    if (verified) {
                        verifiedBadge2.setVisibility(View.VISIBLE);
                    } else {
                        verifiedBadge2.setVisibility(View.GONE);
                    }

                } else {
                    verifiedBadge2.setVisibility(View.GONE);
                }


                lansatorImageView2.setItem(lansatorDescriptor, reused);

                lansatorName2.setTag(lansatorDescriptor.getOwner());
                // Follows the same echo rules as the left portrait slot.
                if (lansatorDescriptor.isRefyused()) {
                    echoedIndicator2.setVisibility(View.VISIBLE);
                    echoedBy2.setVisibility(View.VISIBLE);
                    featured2.setVisibility(View.GONE);
                    if (lansatorDescriptor.isRefyusedBy()) {
                        echoedBy2.setText(lansatorDescriptor.getRefyusedBy().getDisplayName());
                        FeedUserItem user = new FeedUserItem();
                        user.setUserName(lansatorDescriptor.getRefyusedBy().getUserName());
                        user.setDisplayName(lansatorDescriptor.getRefyusedBy().getDisplayName());
                        echoedBy2.setTag(user);
                    } else if (lansatorDescriptor.isRefyusedByMe()) {
                        echoedBy2.setText(AppController.getMe().getUsername());
                    }
                } else {
                    echoedBy2.setVisibility(View.INVISIBLE);
                    echoedIndicator2.setVisibility(View.INVISIBLE);

                    if (lansatorDescriptor.isFeatured()) {
                        featured2.setVisibility((View.VISIBLE));
                    } else {
                        featured2.setVisibility((View.GONE));
                    }
                }


            }

        }


        return convertView;
    }

    /**
     * Number of distinct row layouts (portrait and landscape)
     *
     * @return
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    public boolean isGallery() {
        // True whenever a gallery item has been set. The echo dialog uses this to choose between
        // removing from the gallery and adding to one.
        return (galleryItem != null) ? true : false;
    }

    /**
     * Rebuilds the row list from lansatorDescriptors and then notifies the list. Each descriptor
     * whose rotation mode is not 2 gets a landscape row of its own. Descriptors with mode 2 are
     * paired, in order, into portrait rows, and an unpaired last one gets a row with item2 null.
     * For example, P0, L1, P2, P3 gives rows [L1], [P0, P2], [P3, null]. The landscape row comes
     * first because a portrait row is added only once its second slot is filled.
     */
    @Override
    public void notifyDataSetChanged() {

        // With no descriptor list, the rows are not rebuilt and the list is not notified.
        if (lansatorDescriptors != null) {
            int count = lansatorDescriptors.size();
            if (count >= 0) {
                organizedFeedItems.clear();

                PortraitFeedItem portraitFeedItem = new PortraitFeedItem();
                boolean firstInNewRow = true;

                for (int i = 0; i < count; i++) {

                    LansatorDescriptor lansatorDescriptor = lansatorDescriptors.get(i);

                    if (lansatorDescriptor.getMagic().getRotation_mode() != 2) {
                        LandscapeFeedItem landscapeFeedItem = new LandscapeFeedItem();

                        landscapeFeedItem.item1 = lansatorDescriptor;
                        organizedFeedItems.add(landscapeFeedItem);

                    } else {
                        // firstInNewRow is false while a portrait row holds only item1 and waits
                        // for a partner. Landscape descriptors that come in between do not reset
                        // it.
                        if (firstInNewRow) {
                            portraitFeedItem = new PortraitFeedItem();
                            portraitFeedItem.item1 = lansatorDescriptor;
                            firstInNewRow = false;

                        } else {
                            portraitFeedItem.item2 = lansatorDescriptor;
                            organizedFeedItems.add(portraitFeedItem);
                            firstInNewRow = true;
                        }
                    }

                }

                if (!firstInNewRow) {
                    organizedFeedItems.add(portraitFeedItem);
                }


                // The list is told to redraw before the decider runs, so the decider sees the
                // views registered up to this call.
                super.notifyDataSetChanged();
                notifyFeedDecider();
            }
        }


    }


    /**
     * Scrolling is happening - pass the visible range on to every feed image view
     *
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    public void scrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Walks the views from last to first, skips nulls, and passes each one the first visible
        // row and the number of visible rows. totalItemCount is not passed on.
        if (mFeedImageViews.size() > 0) {
            for (int i = mFeedImageViews.size() - 1; i >= 0; i--) {
                FeedImageView feedImageView = mFeedImageViews.get(i);
                if (feedImageView != null) {
                    feedImageView.touchingTheListView(firstVisibleItem, visibleItemCount);


                }
            }
        }
    }

    public void scrollingStopped() {
        // Recomputes the decider's priorities once scrolling ends, not on each scrolling call.
        notifyFeedDecider();

    }

    public void setGalleryItem(GalleryItem galleryItem) {
        // Should be set before rows are drawn, because addImageView copies the gallery item onto
        // each view only when it registers that view.
        this.galleryItem = galleryItem;
    }

    public void setParentFragment(FeedFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Deprecated
    public void touching() {
    }


}
