/*
 * Supplies grid cells for a list of GalleryItem objects, binding each to the lansator_grid_item
 * layout and wiring its clicks. getView picks a cell kind through getItemViewType. Ordinary cells
 * send taps to the hosting TabActivity and open a bottom dialog of actions on long press. The
 * create cell opens GalleryEditFragment. The debounced handlers share lastClickTimeStamp, so a tap
 * accepted on any cell or dialog action blocks the others for CLICK_FREEZE_TIME milliseconds.
 * Edit, remove and add results are reported through the OnGalleryAction given to setListener.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.helpers.ViewHolder;
import com.beltevik.lansator.listeners.OnGalleryAction;
import com.beltevik.lansator.util.ComponentUtils;

import java.util.List;

/**
 * Grid adapter for galleries. When own is true, position 0 is drawn as a "create gallery" cell
 * instead of as its GalleryItem. Every other position shows the item's thumbnail, title,
 * description and lansator count.
 */
public class GalleryAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType; every position that is not the create cell is
     * TYPE_ITEM.
     */
    private static final int TYPE_NEWGALLERY = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Minimum gap in milliseconds between accepted clicks, measured against lastClickTimeStamp.
     */
    private static final long CLICK_FREEZE_TIME = 1000;
    private LayoutInflater inflater;
    private List<GalleryItem> items;
    /**
     * Used to inflate layouts and read theme colours, and cast to TabActivity in the item tap
     * handler, so taps need a TabActivity here.
     */
    Activity context;
    private String username = "";
    /**
     * Receives edit, remove and add requests; each call site checks it for null, so with none set
     * those actions do nothing beyond closing the dialog.
     */
    OnGalleryAction listener = null;
    /**
     * Time of the last accepted click, shared by every cell and dialog action; its start value of
     * zero lets the first click through.
     */
    long lastClickTimeStamp = 0l;
    /**
     * Set through setOwn; enables the create cell at position 0 and the edit and remove actions in
     * the long-press dialog.
     */
    boolean own = false;

    public GalleryAdapter() {

    }

    /**
     * Keeps the caller's list reference, so getCount and getView read whatever that list holds at
     * the time they run.
     */
    public GalleryAdapter(Activity context, List<GalleryItem> items) {
        this.items = items;
        this.context = context;

    }


    @Override
    public int getCount() {
        // Counts every entry, including the one at index 0 that the create cell covers in own
        // mode.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Only index 0 in own mode becomes the create cell; with own false, index 0 is an ordinary
        // item.
        if (position == 0 && own)
            return TYPE_NEWGALLERY;
        return TYPE_ITEM;
    }

    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {

        // The inflater is fetched from context on the first getView and reused after that.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Read for every position, so in own mode index 0 must still hold a GalleryItem even
        // though the create cell does not show it.
        final GalleryItem item = items.get(postion);


        // New views for both kinds come from lansator_grid_item, and recycled views are reused as
        // they are, so each later step resets the parts it touches.
        if (convertView == null) {
            switch (getItemViewType(postion)) {
                default:
                case TYPE_NEWGALLERY:
                    convertView = inflater.inflate(R.layout.lansator_grid_item, parent, false);
                    break;
            }
        }

        switch (getItemViewType(postion)) {
            default:
                ImageView img = ViewHolder.get(convertView,
                        R.id.lansator_grid_thumbnail);
                LatoTextView title = ViewHolder.get(convertView,
                        R.id.lansator_grid_title);
                LatoTextView description = ViewHolder.get(convertView,
                        R.id.description);


                // Requests the item's thumb through Glide into the thumbnail view, passing a
                // ColorDrawable in the theme's backCard colour along the chain.
                Glide.a(context).a(item.getThumb())
                        .a()
                        .a(new ColorDrawable(UIHelper.getThemeColor(context,R.attr.backCard)))
                        .a(img);

                title.setText(item.getTitle());
                description.setText(item.getDescription());
                // Visibility is set in both branches because a recycled cell may still show the
                // footer of the item it held before.
                if (item.getFyuses() > 0) {
                    ViewHolder.get(convertView,R.id.footer).setVisibility(View.VISIBLE);
                    TextView fcounter = ViewHolder.get(convertView,
                            R.id.footer_number);

                    // The count is formatted by IOHelper.humanReadableNumbers before it is shown.
                    fcounter.setText(IOHelper.humanReadableNumbers(item.getFyuses()));
                } else {
                    ViewHolder.get(convertView,R.id.footer).setVisibility(View.GONE);
                }


                // Listeners are replaced on every bind, so a recycled view acts on the current
                // item and not on one it showed earlier.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        long now = System.currentTimeMillis();
                        // Ignores taps that come within CLICK_FREEZE_TIME of the last accepted
                        // one. With lastClickTimeStamp at 5000, a tap at 5600 gives 4600 < 5000
                        // and returns, while a tap at 6000 gives 5000 and goes through.
                        if(now-CLICK_FREEZE_TIME<lastClickTimeStamp)
                            return;

                        // Bundles the gallery type, uid, title and own flag, sets the item as
                        // active on the TabActivity, then calls segueWithArgs with the current
                        // time in milliseconds as a string.
                        Bundle bundlegallery = new Bundle();
                        bundlegallery.putString("type", "gallery");
                        bundlegallery.putString("uid", item.getUid());
                        bundlegallery.putString("title", item.getTitle());
                        bundlegallery.putBoolean("isOwnGallery",item.isOwnGalleries());

                        ((TabActivity)context).setActiveGalleryItem(item);

                        ((TabActivity)context).segueWithArgs(bundlegallery, System.currentTimeMillis() + "");
                        lastClickTimeStamp = now;

                    }
                });

                // A long press builds a dialog from dialog_selector holding the actions for this
                // item.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Dialog dialog = new AppCompatDialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_selector);
                        dialog.setCancelable(true);

                        final View imgclose = dialog
                                .findViewById(R.id.dialoggallerycross);
                        final View eview = dialog
                                .findViewById(R.id.dialogitemedit);
                        final View rview = dialog
                                .findViewById(R.id.dialogitemremove);

                        final View sview = dialog
                                .findViewById(R.id.dialogitemshare);
                        final View view1 = dialog
                                .findViewById(R.id.dialogitemsavetolibrary);
                        final View view2 = dialog
                                .findViewById(R.id.dialogitemsavecover);

                        // The save-to-library and save-cover entries of the shared layout are
                        // always hidden for galleries.
                        view1.setVisibility(View.GONE);
                        view2.setVisibility(View.GONE);

                        imgclose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });


                        // Edit and remove visibility is set in every branch, because the own flag
                        // and the date decide which actions appear.
                        if (own) {
                            eview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    long now = System.currentTimeMillis();
                                    // Same freeze window as an item tap. The action and dismissal
                                    // run only once at least CLICK_FREEZE_TIME has passed;
                                    // otherwise the dialog stays open.
                                    if(now-CLICK_FREEZE_TIME>=lastClickTimeStamp) {
                                        if (listener != null)
                                            listener.onGalleryShowEdit(item);
                                        dialog.dismiss();
                                        lastClickTimeStamp = now;
                                    }
                                }
                            });

                            // edit and remove are only offered for galleries with a date
                            if (item.getDate() > 0) {
                                rview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            View v) {
                                        long now = System.currentTimeMillis();
                                        if(now-CLICK_FREEZE_TIME>=lastClickTimeStamp) {
                                            if (listener != null)
                                                listener.onGalleryShowRemove(item);
                                            dialog.dismiss();
                                            lastClickTimeStamp = now;
                                        }
                                    }

                                });
                                eview.setVisibility(View.VISIBLE);
                                rview.setVisibility(View.VISIBLE);
                            } else {
                                eview.setVisibility(View.GONE);
                                rview.setVisibility(View.GONE);
                            }
                        } else {
                            eview.setVisibility(View.GONE);
                            rview.setVisibility(View.GONE);
                        }


                        // Sharing depends on isCategoryPublic. A gallery that is not public only
                        // gets the gallery_not_shared toast, inside the freeze window. A public
                        // one gets the subscribed_gallery toast and opens a plain-text share
                        // chooser.
                        sview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!item.isCategoryPublic()) {
                                    long now = System.currentTimeMillis();
                                    if(now-CLICK_FREEZE_TIME>=lastClickTimeStamp) {
                                        String noShare = dialog.getContext().getResources()
                                                .getString(R.string.gallery_not_shared);
                                        // The toast uses the application context from
                                        // AppController, while the message text comes from the
                                        // dialog's resources.
                                        Toast.makeText(AppController.getInstance().getApplicationContext(), noShare, Toast.LENGTH_SHORT).show();
                                        lastClickTimeStamp = now;
                                    }

                                }else{
                                    String subscribed = dialog.getContext().getResources()
                                            .getString(R.string.subscribed_gallery);
                                    Toast.makeText(AppController.getInstance().getApplicationContext(), subscribed, Toast.LENGTH_SHORT).show();

                                    // The shared text is the fixed gallery URL prefix followed by
                                    // the item's uid; this branch does not read or update
                                    // lastClickTimeStamp.
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent
                                            .putExtra(Intent.EXTRA_TEXT, "http://gallery.example/c/"+item.getUid());
                                    sendIntent.setType("text/plain");
                                    // The chooser starts from the clicked view's context, and then
                                    // the dialog is dismissed.
                                    v.getContext().startActivity(Intent.createChooser(sendIntent, "send"));
                                    dialog.dismiss();
                                }
                            }
                        });


                        // Window settings are applied after show. params copies the current
                        // attributes, so only width and height change, giving a full-width panel
                        // at the bottom that is as tall as its content.
                        dialog.show();
                        dialog.getWindow().setBackgroundDrawableResource(
                                R.color.dialog_background);

                        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        Window window = dialog.getWindow();
                        window.setGravity(Gravity.BOTTOM);
                        params.copyFrom(window.getAttributes());
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(params);

                        // Returning true consumes the long press.
                        return true;
                    }
                });
                break;
            case TYPE_NEWGALLERY:
                // adjust icon size
                final LatoTextView title2 = ViewHolder.get(convertView,
                        R.id.lansator_grid_title);
                title2.setText(context
                        .getString(R.string.gallery_fragment_drawer_create));
                ImageView imga = (ImageView) ViewHolder.get(
                        convertView,
                       R.id.lansator_grid_thumbnail);

                // Padding is a sixth of the grid's width, using integer division: a 1080 px parent
                // gives 1080/2 = 540, then 540/3 = 180 px on each side.
                int padding = parent.getWidth() / 2 / 3;

                imga.setPadding(padding, padding, padding, padding);

                imga.setBackgroundColor(UIHelper.getThemeColor(context, R.attr.backCard));


                // The camera icon is tinted with the theme's textColorControl and drawn over a
                // backCard background.
                imga.setImageDrawable(UIHelper.getSupportTintedVectorDrawable(context,R.drawable.ic_cam_simple,UIHelper.getThemeColor(context,R.attr.textColorControl)));


                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        long now = System.currentTimeMillis();
                        // Opens the new-gallery editor only outside the freeze window shared with
                        // the other cells.
                        if(now-CLICK_FREEZE_TIME>=lastClickTimeStamp) {
                            Bundle galleryItemWrapper = new Bundle();
                            // The edit screen starts from a blank item with a zero lansator count.
                            GalleryItem galleryItem = new GalleryItem();

                            galleryItem.setFyuses(0);
                            galleryItemWrapper.putSerializable("galleryItem", galleryItem);

                            // This local listener shadows the adapter field, which is why the
                            // adapter's own listener is reached through GalleryAdapter.this.
                            GalleryChangedListener listener = new GalleryChangedListener() {
                                @Override
                                public void onGalleryChangedListener(GalleryItem other) {
                                    // Copies only the public flag, title, description and file
                                    // path from the edited item. uid, thumb and date keep their
                                    // defaults, and the count is zero before the item goes to
                                    // onGalleryAdd.
                                    GalleryItem item = new GalleryItem();
                                    item.setCategoryPublic(other.isCategoryPublic());
                                    item.setTitle(other.getTitle());
                                    item.setDescription(other.getDescription());
                                    item.setFilePath(other.getFilePath());
                                    item.setFyuses(0);

                                    if(GalleryAdapter.this.listener!=null)
                                        GalleryAdapter.this.listener.onGalleryAdd(item);

                                }
                            };

                            // The fragment is marked as new, given the callback above and the
                            // blank item bundled under galleryItem, then opened through
                            // ComponentUtils with the string gallery.
                            GalleryEditFragment fragment = new GalleryEditFragment();
                            fragment.setIsNewGallery(true);
                            fragment.setListener(listener);
                            fragment.setArguments(galleryItemWrapper);


                            ComponentUtils.transactionToFragment(fragment, context, "gallery");
                            lastClickTimeStamp = now;

                        }

                    }

                });


                break;


        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }


    public void setListener(OnGalleryAction listener) {
        this.listener = listener;
    }



    /**
     * Takes effect on the next bind; cells already drawn keep their current type and dialog
     * actions until they are bound again.
     */
    public void setOwn(boolean own) {
        this.own = own;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
