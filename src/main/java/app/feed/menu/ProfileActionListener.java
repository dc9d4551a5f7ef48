/*
 * Handles the popup menu of a user profile. The block and unblock rows open a confirmation dialog.
 * Its YES button, BlockConfirmListener or UnblockConfirmListener, sets the shared user's locked
 * flag and sends the request. The share row sends the profile link through a chooser. Each tap
 * ends with the popup dismissed.
 */
package app.feed.menu;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.ui.items.OwnGalleryItem;
import app.model2.ItemDetails;
import app.ui.callbacks.SimplePopupDialog;

import com.beltevik.lansator.R;

/**
 * Listens for actions for POPUP_MENU for Profile views
 */
public final class ProfileActionListener implements FastAdapter.OnClickListener {

    /**
     * Shared with the confirm listeners, which change its locked flag and read its userName.
     */
    public final ItemDetails user;
    public final SimplePopupDialog menuDialog;

    public ProfileActionListener(ItemDetails user, SimplePopupDialog menuDialog) {
        this.user = user;
        this.menuDialog = menuDialog;
    }

    @Override
    public boolean onClick(View view, IAdapter holder, IItem entry, int position) {

        // The cast throws unless the entry is an OwnGalleryItem. Identifiers 1, 2 and 3 are block,
        // unblock and share, and other values only dismiss the menu.
        OwnGalleryItem model = (OwnGalleryItem)entry;

        if (model.getIdentifier() == 1) {
            // block user
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            // The dialog cannot be dismissed by a back press or an outside touch, so one of the
            // two buttons decides. The tapped view is handed to the confirm listener for its
            // context.
            builder.setMessage(view.getContext().getResources().getString(R.string.m_PROFILE_BLOCK_CONFIRM_BODY))
                    .setCancelable(false)
                    .setTitle(view.getContext().getResources().getString(R.string.m_PROFILE_BLOCK))
                    .setPositiveButton(view.getContext().getResources().getString(R.string.m_YES), new BlockConfirmListener(this, view))
                    .setNegativeButton(R.string.m_CANCEL, new CancelBlockDialogListener(this));

            AlertDialog alert11 = builder.create();
            alert11.show();

        }else if (model.getIdentifier() == 3) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared link is built from the user name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/u/" + user.userName);
            sendIntent.setType("text/plain");
            view.getContext().startActivity(Intent.createChooser(sendIntent, "send"));

        }else if (model.getIdentifier() == 2) {
            // unblock user
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            builder.setMessage(view.getContext().getResources().getString(R.string.m_PROFILE_UNBLOCK_CONFIRM_BODY))
                    .setCancelable(false)
                    .setTitle(view.getContext().getResources().getString(R.string.m_PROFILE_UNBLOCK))
                    .setPositiveButton(view.getContext().getResources().getString(R.string.m_YES), new UnblockConfirmListener(this, view))
                    .setNegativeButton(R.string.m_CANCEL, new CancelUnblockDialogListener(this));

            AlertDialog alert11 = builder.create();
            alert11.show();
        }

        // The popup is dismissed right after a dialog is shown; the dialog stays up on its own.
        if (this.menuDialog.isShowing()) {
            this.menuDialog.dismiss();
        }
        return false;
    }

}
