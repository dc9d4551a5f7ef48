package app.share2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.model.ExportRequest;
import app.model2.FileRecord;
import app.share.ShareListener;
import app.ui.items.ShareServiceItem;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.activities.ShareInterfaceActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 25: the share target picked in the panel's popup goes with the upload, and once the item is
 * up the export request offers the item's link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SharePanelTest {

    @Test
    public void pickedTargetGetsTheItemsLink() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.lansator");
        ShareInterfaceActivity activity = Robolectric.buildActivity(ShareInterfaceActivity.class,
                new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(file))).setup().get();
        ShareServiceItem target = new ShareServiceItem("a.Send", "com.example.mail", "Mail", null);
        target.selected = true;
        activity.presenter.sharePopup.adapterConfig.t.onClick(null, null, target, 0);
        assertEquals(target, activity.shareTarget);

        new ShareListener(new FileRecord("x", "a description", file, false, activity.shareTarget))
                .onSuccess("abc123", "https://viewer.example/v/abc123");
        ExportRequest export = AppController.eventBus.getStickyEvent(ExportRequest.class);
        assertNotNull(export);
        assertEquals(target, export.source);
        assertTrue(export.toString(), String.valueOf(export.summary).contains("abc123")
                || String.valueOf(export.title).contains("abc123"));
    }
}
