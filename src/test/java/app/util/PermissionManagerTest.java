/*
 * Drives PermissionManager on a Robolectric activity that has a CAMERA rationale registered, and
 * feeds onRequestPermissionsResult by hand instead of going through the platform dialog. A request
 * adds the permission to pendingPermissions. A denied result under REQUEST_CODE removes it and
 * opens the rationale dialog. A result under another code (1 here) leaves it pending and opens
 * nothing.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A denied permission with a rationale explains itself once, in a dialog closed by R.string.m_CLOSE. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionManagerTest {
    /**
     * The code a result must carry to be handled. In the second test, code 1 leaves the pending
     * set unchanged and returns true.
     */
    private static final int REQUEST_CODE = 8415;
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Each test builds a new activity and manager, so pendingPermissions starts empty and the
     * rationale map holds only the CAMERA entry put here.
     */
    private PermissionManager manager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager manager = new PermissionManager(activity);
        manager.rationales.put(CAMERA, "The camera takes the captures");
        return manager;
    }

    @Test
    public void denialShowsTheRationaleWithTheCloseButton() {
        PermissionManager manager = manager();
        // The Pair's second value is passed as false. For this request, requestPermissions returns
        // true and records CAMERA as pending.
        assertTrue(manager.requestPermissions(new Pair<>(CAMERA, false)));
        assertTrue(manager.pendingPermissions.contains(CAMERA));

        boolean allGranted = manager.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(allGranted);
        assertFalse(manager.pendingPermissions.contains(CAMERA));
        // getLatestDialog returns the last dialog created in this test. Its positive button text
        // is checked against the default English string, "Close".
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // a second denial while the dialog is up shows no other dialog
        manager.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void otherRequestCodesAndGrantsShowNothing() {
        PermissionManager manager = manager();
        manager.requestPermissions(new Pair<>(CAMERA, false));
        // The denial arrives under code 1 rather than REQUEST_CODE, so it is not taken as an
        // answer: CAMERA stays pending and the call returns true.
        assertTrue(manager.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED}));
        assertTrue(manager.pendingPermissions.contains(CAMERA));
        assertTrue(manager.onRequestPermissionsResult(REQUEST_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(manager.hasPermission(CAMERA));
        // Neither the foreign-code denial nor the grant created a dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
