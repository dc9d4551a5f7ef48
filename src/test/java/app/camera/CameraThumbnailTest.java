package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.lansator.editor.share.EnhanceShareFragment;

import com.beltevik.lansator.LocalCapture;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.activities.TabActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The camera tab's thumbnail shows the newest capture's picture, drawn with native
 * graphics, and a tap on it opens that capture's share panel. A class of its own: native graphics
 * run in another sandbox than CameraFragmentTest's, and the JVM binds a native library (vislib_jni)
 * to the classes of one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraThumbnailTest {

    public static int middle(ImageView view) {
        Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void theThumbnailShowsTheNewestCaptureAndOpensItsSharePanel() throws Exception {
        LocalCapture.recorded("1", Color.RED, System.currentTimeMillis() - 60000);
        File newest = LocalCapture.recorded("2", Color.GREEN, System.currentTimeMillis());
        TabActivity tabs = CameraFragmentTest.openCameraTab(true);
        CameraFragmentTest.answerPermissions(tabs, PackageManager.PERMISSION_GRANTED);
        CameraFragment fragment = (CameraFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View container = fragment.getView().findViewById(R.id.thumb_container);
        CameraFragmentTest.waitFor(() -> container.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(newest, container.getTag());
        assertEquals(255, Color.green(middle(fragment.getView().findViewById(R.id.thumb))), 8);
        container.performClick();
        assertTrue(TestApp.waitFor(() -> tabs.navigator.currentFragment() instanceof EnhanceShareFragment));
        EnhanceShareFragment share = (EnhanceShareFragment) tabs.navigator.currentFragment();
        assertEquals(newest.getAbsolutePath(), share.getArguments().getString("BUNDLE_LOCAL_LANSATOR"));
        // the card's placeholder, shown until the viewer has frames
        assertEquals(255, Color.green(middle(share.localLansatorView.getPlaceHolder())), 8);
    }
}
