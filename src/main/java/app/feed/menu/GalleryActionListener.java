/*
 * Builds and handles the popup menu of a gallery. showMenu adds OwnGalleryItem rows according to
 * whether the gallery is public and owned. It installs a listener that keeps the gallery's key,
 * visibility, title, description, the navigator and the popup. onClick maps the row identifier to
 * an action: copying or sharing the gallery link, opening GalleryEditFragment, switching the live
 * wallpaper to this gallery, or asking to confirm deletion. It then dismisses the popup.
 */
package app.feed.menu;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.di.Navigator;
import app.ui.items.OwnGalleryItem;
import app.model2.GalleryItem;
import app.share.ItemSelectListener;
import app.ui.GalleryEditFragment;
import app.util.ViewUtils;
import app.ui.callbacks.SimplePopupDialog;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

/**
 * Listens for actions for POPUP_MENU for Gallery views
 */
public final class GalleryActionListener implements FastAdapter.OnClickListener {

    /**
     * Identifies the gallery in the shared link, the edit request, the wallpaper switch and,
     * through DeleteConfirmListener, the deletion.
     */
    public final String galleryKey;
    public final boolean isPublic;
    public final String description;
    public final String title;
    public final Navigator feed;
    public final SimplePopupDialog menuDialog;

    public GalleryActionListener(String galleryKey, boolean isPublic, String description, String title, Navigator feed, SimplePopupDialog menuDialog) {
        this.galleryKey = galleryKey;
        this.isPublic = isPublic;
        this.description = description;
        this.title = title;
        this.feed = feed;
        this.menuDialog = menuDialog;
    }

    @Override
    public boolean onClick(View view, IAdapter holder, IItem entry, int position) {
        // The cast throws unless the entry is an OwnGalleryItem. Its identifier selects the action.
        OwnGalleryItem model = (OwnGalleryItem)entry;

        if(model.getIdentifier() == 1) {
            // copy
            Context c = view.getContext();
            // The confirmation toast is shown before the link is written to the clipboard.
            String title = c.getResources().getString(R.string.m_SHARE_COPY_GALLERY_LINK_CLIPBOARD);
            ViewUtils.showToast(c, title);
            String link = "https://share.example/c/" + galleryKey;
            ClipboardManager manager = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("Lansator link", link));

        } else if (model.getIdentifier() == 5) {
            // showMenu adds row 5 only for public galleries. If this branch is reached with
            // isPublic false, it shows a toast and returns early, so the popup stays open.
            if (!this.isPublic) {
                String message = view.getContext().getResources().getString(R.string.m_CANNOT_SHARE_PRIV);
                Toast.makeText(AppController.instance.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                return false;
            }
            String message = view.getContext().getResources().getString(R.string.m_SHARED);
            Toast.makeText(AppController.instance.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/c/" + galleryKey);
            sendIntent.setType("text/plain");
            // The chooser lets the user pick the app that receives the plain-text link.
            view.getContext().startActivity(Intent.createChooser(sendIntent, "send"));
        } else if (model.getIdentifier() == 4) {
            // A new GalleryItem is filled from the fields kept here and passed as a serializable
            // argument under the key galleryItem. GalleryItemCallback later copies the edited
            // values onto this same object and sends it to GalleryManager.editGallery.
            GalleryItem gallery = new GalleryItem();
            gallery.uid = this.galleryKey;
            gallery.categoryPublic =this. isPublic;
            gallery.description = description;
            gallery.title = title;

            Bundle bundle = new Bundle();
            bundle.putSerializable("galleryItem", gallery);

            ItemSelectListener callback = new GalleryItemCallback(this, gallery);
            GalleryEditFragment frag = new GalleryEditFragment();
            frag.setArguments(bundle);
            frag.setCallback(callback);
            this.feed.showFragment(
                    frag,
                    true, false
            );

        } else if (model.getIdentifier() == 7){
            // Switches the live wallpaper to this gallery's key; the popup is then dismissed
            // below.
            AppController.instance.switchLiveWallpaper(this.galleryKey);
        } else if (model.getIdentifier() == 6) {

            // Deletion waits for this dialog: DeleteConfirmListener deletes the gallery and pops
            // the back stack, while CancelDialogListener only cancels.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            // setCancelable(false) keeps the dialog up against back presses and outside touches,
            // so one of the two buttons must decide.
            builder.setMessage(view.getContext().getResources().getString(R.string.m_ARE_YOU_SURE))
                    .setCancelable(false)
                    .setTitle(view.getContext().getResources().getString(R.string.m_DELETE_GALLERY))
                    .setPositiveButton(R.string.m_YES, new DeleteConfirmListener(this))
                    .setNegativeButton(R.string.m_CANCEL, new CancelDialogListener(this));

            AlertDialog alert11 = builder.create();
            alert11.show();

        }
        // The popup is dismissed after any dialog or fragment is shown; the dialog stays up on its
        // own.
        if (this.menuDialog.isShowing()) {
            this.menuDialog.dismiss();
        }
        return false;
    }

    /**
     * The menu of a gallery: copy link, share (public ones), set as live wallpaper, and for own
     * galleries edit and delete. The rows' identifiers are the actions of GalleryActionListener.
     */
    public static void showMenu(View anchor, String galleryKey, String title, String description,
                                Navigator navigator, boolean own, boolean isPublic) {
        Context context = anchor.getContext();
        SimplePopupDialog<OwnGalleryItem> popup = new SimplePopupDialog<>(context,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(4.0F));
        popup.setTitleVisible(false);
        // The copy-link and set-as-wallpaper rows are always present, and this menu has no cancel
        // row.
        addMenuRow(popup, 1, context.getString(R.string.m_COPY_LINK));
        if (isPublic) {
            addMenuRow(popup, 5, context.getString(R.string.m_SHARE));
        }
        addMenuRow(popup, 7, context.getString(R.string.m_SET_LIVE_WALLPAPER));
        // The edit and delete rows are added only for own galleries.
        if (own) {
            addMenuRow(popup, 4, context.getString(R.string.m_EDIT));
            addMenuRow(popup, 6, context.getString(R.string.m_DELETE_GALLERY));
        }
        popup.adapterConfig.withSelectable(false);
        // The isPublic passed here is the same flag that decided whether row 5 was added.
        popup.adapterConfig.withOnClickListener(new GalleryActionListener(galleryKey, isPublic, description, title,
                navigator, popup));
        popup.setAnimationStyle(R.style.AnimationPopupWindow);
        popup.showAtLocation(anchor, android.view.Gravity.BOTTOM, 0, 0);
        popup.dimBackground();
        popup.clearBackground();
    }

    private static void addMenuRow(SimplePopupDialog<OwnGalleryItem> popup, long id, String title) {
        OwnGalleryItem row = new OwnGalleryItem();
        row.withIdentifier(id);
        row.title = title;
        popup.adapter.add(row);
    }
}
