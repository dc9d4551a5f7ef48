/*
 * Gallery list item that binds a GalleryItem model into the shared BaseCollectionItem holder and
 * supplies the tap and long-press listeners for a list of such items. bindView draws either an add
 * tile for the new-gallery entry, or the gallery's thumbnail, privacy badge, lansator count and
 * title. The click listener does one of two things: for position 0 of an own-gallery list it opens
 * GalleryEditFragment to create a gallery, and for any other item it segues the TabActivity into
 * the tapped gallery. The long-click listener opens a bottom dialog offering edit, delete and
 * share, and reports edit and delete through OnGalleryAction. Each listener keeps its own
 * last-accepted time, so taps within CLICK_FREEZE_TIME of an accepted one are ignored.
 */
package com.beltevik.lansator.item;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.os.Bundle;
import android.app.Dialog;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.GalleryChangedListener;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.listeners.OnGalleryAction;
import com.beltevik.lansator.util.ComponentUtils;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;

import java.util.List;

/**
 * An item which represents a gallery with all its props
 */


public class CollectionItem extends BaseCollectionItem<GalleryItem, CollectionItem> {

    /**
     * Minimum gap in milliseconds between accepted taps, compared against System.currentTimeMillis
     * differences.
     */
    private static final long CLICK_FREEZE_TIME = 1000;

    public CollectionItem(GalleryItem galleryItem) {
        super(galleryItem);
    }

    /**
     * Provides on click listener for the gallery item to open the gallery on click
     *
     * @param fragment      Current activity required to segue the app into the opened gallery
     * @param action        callback notified when a new gallery is created
     * @param isOwnGallery  whether the first item is the "new gallery" entry
     * @return click listener
     */
    public static FastAdapter.OnClickListener<CollectionItem> getClickListener(final TabActivity fragment,
                                                                        final OnGalleryAction action,
                                                                        final boolean isOwnGallery) {

        // Each call builds a new listener with its own timestamp, so throttling applies per
        // listener instance, not across listeners.
        return new FastAdapter.OnClickListener<CollectionItem>() {

            // Time of the last accepted tap; starting at 0 lets the first tap through.
            private long lastClickTimeStamp = 0;

            @Override
            public boolean onClick(View v, IAdapter<CollectionItem> adapter, CollectionItem item, int position) {

                // stays true when the click arrives within the freeze time
                boolean rjetcedClickEvent = true;

                CollectionItem clickedGallery = item;
                // In an own-gallery list the first position is the new-gallery entry, so it opens
                // the editor. Any other position, or any position in a list that isn't the user's
                // own, segues into the tapped gallery.
                if (isOwnGallery && position == 0) {
                    long now = System.currentTimeMillis();
                    // Accepts the tap only when at least CLICK_FREEZE_TIME has passed. With
                    // lastClickTimeStamp 5000, a tap at 5600 gives 4600 < 5000 and is dropped,
                    // while a tap at 6000 gives 5000 >= 5000 and goes through.
                    if (now - CLICK_FREEZE_TIME >= lastClickTimeStamp) {
                        Bundle b = new Bundle();
                        GalleryItem newItem = new GalleryItem();
                        // An empty model with a count of 0 is handed to the editor under the key
                        // galleryItem as its starting values.
                        newItem.setFyuses(0);
                        b.putSerializable("galleryItem", newItem);
                        GalleryChangedListener listener = new GalleryChangedListener() {
                            @Override
                            public void onGalleryChangedListener(GalleryItem changedItem) {
                                // A fresh GalleryItem is built from the edited values instead of
                                // passing changedItem on. Only the public flag, title, description
                                // and file path carry over, and the lansator count is reset to 0.
                                GalleryItem newItem = new GalleryItem();
                                newItem.setCategoryPublic(changedItem.isCategoryPublic());
                                newItem.setTitle(changedItem.getTitle());
                                newItem.setDescription(changedItem.getDescription());
                                newItem.setFilePath(changedItem.getFilePath());
                                newItem.setFyuses(0);
                                // A null action is allowed; the edited values are then dropped.
                                if (action != null) {
                                    action.onGalleryAdd(newItem);
                                }
                            }
                        };
                        GalleryEditFragment fragment_gallery_edit = new GalleryEditFragment();
                        // The editor is flagged as new and given the listener before the
                        // transaction, so its result reaches action.onGalleryAdd.
                        fragment_gallery_edit.setIsNewGallery(true);
                        fragment_gallery_edit.setListener(listener);
                        fragment_gallery_edit.setArguments(b);
                        ComponentUtils.transactionToFragment(fragment_gallery_edit, fragment, "gallery");
                        rjetcedClickEvent = false;
                        // The timestamp only moves on accepted taps, so rejected taps don't extend
                        // the freeze.
                        lastClickTimeStamp = now;
                    }
                } else {
                    long now = System.currentTimeMillis();
                    if (now - CLICK_FREEZE_TIME >= lastClickTimeStamp) {

                        Bundle bundle = new Bundle();
                        // The bundle tells the segued screen to show a gallery by uid, along with
                        // its title and whether it belongs to the user.
                        bundle.putString("type", "gallery");
                        bundle.putString("uid", clickedGallery.getModel().getUid());
                        bundle.putString("title", clickedGallery.getModel().getTitle());
                        bundle.putBoolean("isOwnGallery", clickedGallery.getModel().isOwnGalleries());
                        // The full model is stored on the activity before the segue starts; only
                        // four fields travel in the bundle.
                        fragment.setActiveGalleryItem(clickedGallery.getModel());
                        // The current time in milliseconds, as a string, is passed as the segue's
                        // second argument.
                        fragment.segueWithArgs(bundle, System.currentTimeMillis() + "");

                        rjetcedClickEvent = false;

                        lastClickTimeStamp = now;
                    }
                }

                // Returns false when the tap was handled and true when it fell inside the freeze
                // time.
                return rjetcedClickEvent;
            }
        };
    }

    /**
     * Builds a long-press listener that opens a bottom-anchored dialog for every item except the
     * new-gallery entry at position 0 of an own-gallery list. One timestamp throttles the edit,
     * delete and non-public share buttons of every dialog this listener opens.
     */
    public static FastAdapter.OnLongClickListener getLongClickListener(final Context context,
                                                                       final OnGalleryAction action,
                                                                       final boolean isOwnGallery) {

        return new FastAdapter.OnLongClickListener<CollectionItem>() {

            private long lastClickTimeStamp = 0;


            @Override
            public boolean onLongClick(View v, IAdapter<CollectionItem> adapter, final CollectionItem item, int position) {

                // A long-press on the new-gallery entry opens nothing and still returns false.
                if (!isOwnGallery || position != 0) {
                    final Dialog dialog = new Dialog(context);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.bottom_popup_fyuses_item);
                    dialog.setCancelable(true);

                    View dialog_cancel = dialog.findViewById(R.id.dialog_cancel);
                    View dialog_edit = dialog.findViewById(R.id.dialog_edit);
                    View dialog_delete = dialog.findViewById(R.id.dialog_delete);
                    View dialog_share = dialog.findViewById(R.id.dialog_share);
                    View dialog_edit_concat = dialog.findViewById(R.id.dialog_edit_save);
                    View dialog_divider_before_delete_social = dialog.findViewById(R.id.dialog_divider_before_delete_social);

                    // The save option and the divider before delete are hidden in every dialog
                    // this listener opens.
                    dialog_edit_concat.setVisibility(View.GONE);
                    dialog_divider_before_delete_social.setVisibility(View.GONE);

                    dialog_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });

                    // Edit and delete are visible only for the user's own galleries whose date is
                    // above 0; in every other case both views are hidden.
                    if (item.getModel().isOwnGalleries()) {
                        dialog_edit.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                long now = System.currentTimeMillis();
                                if (now - CLICK_FREEZE_TIME >= lastClickTimeStamp) {
                                    if (action != null) {
                                        action.onGalleryShowEdit(item.getModel());
                                    }
                                    // The dialog closes only when the tap is accepted; a tap
                                    // inside the freeze time leaves it open.
                                    dialog.dismiss();
                                    lastClickTimeStamp = now;
                                }
                            }
                        });

                        if (item.getModel().getDate() > 0) {
                            dialog_delete.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    long now = System.currentTimeMillis();
                                    if (now - CLICK_FREEZE_TIME >= lastClickTimeStamp) {
                                        if (action != null) {
                                            action.onGalleryShowRemove(item.getModel());
                                        }
                                        dialog.dismiss();
                                        lastClickTimeStamp = now;
                                    }
                                }
                            });
                            dialog_edit.setVisibility(View.VISIBLE);
                            dialog_delete.setVisibility(View.VISIBLE);
                        } else {
                            dialog_edit.setVisibility(View.GONE);
                            dialog_delete.setVisibility(View.GONE);
                        }
                    } else {
                        dialog_edit.setVisibility(View.GONE);
                        dialog_delete.setVisibility(View.GONE);
                    }

                    dialog_share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A non-public gallery gets only a throttled toast, and the dialog
                            // stays open. A public one shows a toast, opens the system share
                            // chooser and dismisses the dialog, with no freeze check.
                            if (!item.getModel().isCategoryPublic()) {

                                long now = System.currentTimeMillis();
                                if (now - CLICK_FREEZE_TIME >= lastClickTimeStamp) {
                                    Context context = dialog.getContext();
                                    String text;
                                    text = context.getResources().getString(R.string.resource_gallery_not_public);

                                    // The text comes from the dialog's context, but the toast is
                                    // made with the application context from AppController.
                                    Toast toast =
                                            Toast.makeText(AppController.getInstance().getApplicationContext(), text, Toast.LENGTH_SHORT);
                                    toast.show();

                                    lastClickTimeStamp = now;
                                }
                            } else {
                                Context context = dialog.getContext();
                                String text;
                                text = context.getResources().getString(R.string.resource_link_to_clipboard);

                                Toast toast =
                                        Toast.makeText(AppController.getInstance().getApplicationContext(), text, Toast.LENGTH_SHORT);
                                toast.show();

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                // The shared text is a link ending in the gallery's uid, sent as
                                // text/plain through an ACTION_SEND chooser started from the
                                // tapped view's context.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://collections.example/c/" + item.getModel().getUid());
                                sendIntent.setType("text/plain");
                                view.getContext().startActivity(Intent.createChooser(sendIntent, "send"));

                                dialog.dismiss();
                            }
                        }
                    });

                    dialog.show();
                    // The window background and layout are changed after show(). copyFrom keeps
                    // the current window attributes, and only width and height are overridden, so
                    // the dialog spans the screen width and sits at the bottom.
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.magic_coordinator_map);

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    layoutParams.copyFrom(window.getAttributes());
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(layoutParams);
                }

                // Always returns false, whether or not a dialog was shown.
                return false;
            }
        };
    }

    /**
     * Holders are recycled, so each branch resets what the other sets: padding, description text
     * and badge container visibility.
     */
    @Override
    public void bindView(BaseCollectionItem.ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        Context ctx = holder.itemView.getContext();
        if (getModel().isNewGallery()) {
            // Padding is a third of half the screen width, using integer division. A 1080 px wide
            // screen gives 1080 / 2 / 3 = 180 on every side around the add icon.
            int gap = UIHelper.getScreenWidth(ctx) / 2 / 3;
            holder.imageView.setPadding(gap, gap, gap, gap);
            holder.imageView.setBackgroundColor(UIHelper.getThemeColor(ctx, R.attr.colorPrimary));
            holder.imageView.setImageDrawable(UIHelper.getSupportTintedVectorDrawable(ctx, R.drawable.ic_add_24dp, UIHelper.getThemeColor(ctx, R.attr.colorAccent)));
            holder.badgeCotainer.setVisibility(View.GONE);
            holder.description.setText("");
        } else {
            // Clears padding left on this holder by an earlier new-gallery binding.
            holder.imageView.setPadding(0, 0, 0, 0);
            Glide.b(ctx)
                    .a(getModel().getThumb())
                    .a()
                    .a(new ColorDrawable(UIHelper.getThemeColor(ctx, R.attr.colorPrimary)))
                    .a(holder.imageView);
            holder.badge.setVisibility(View.GONE);
            holder.badgeIcon.setVisibility(View.VISIBLE);
            // The badge container is shown only for galleries that aren't public; within it the
            // icon is shown instead of the count badge.
            if (!getModel().isCategoryPublic()) {
                holder.badgeCotainer.setVisibility(View.VISIBLE);
            } else {
                holder.badgeCotainer.setVisibility(View.GONE);
            }
            // The count label appears only above 0, formatted by IOHelper.humanReadableNumbers and
            // followed by the localized label. A count of 0 or less leaves the description empty.
            if (getModel().getFyuses() > 0) {
                holder.description.setText(IOHelper.humanReadableNumbers(getModel().getFyuses()) + " " + ctx.getString(R.string.lansator_fyuses));
            } else {
                holder.description.setText("");
            }
        }
        // The title is set in both branches, including the new-gallery tile.
        holder.title.setText(getModel().getTitle());
    }
}
