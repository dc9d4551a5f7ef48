/*
 * Handles the button on the permission rationale dialog. It dismisses the dialog and clears the
 * manager's dialogShowing flag, so a later denial can show a new rationale.
 */
package app.util;

import android.content.DialogInterface;

public class PermissionClickListener implements DialogInterface.OnClickListener {
    public final PermissionManager manager;
    public final String permission;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        manager.dialogShowing = false;
    }

    public PermissionClickListener(PermissionManager manager, String permission) {
        this.manager = manager;
        this.permission = permission;
    }
}
