package app.gallery;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.camera.CameraFragmentTest;
import app.camera.CameraThumbnailTest;

import com.beltevik.lansator.LocalCapture;
import com.beltevik.lansator.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each cell of the own profile's local captures shows its own capture's picture, drawn
 * with native graphics. A class of its own, beside ProfileFragmentTest: native graphics run in
 * another sandbox, and the JVM binds a native library (vislib_jni) to the classes of one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalCaptureCellTest {

    @Test
    public void eachLocalCellShowsItsCapturesPicture() throws Exception {
        signIn("a");
        File red = LocalCapture.recorded("1", Color.RED, System.currentTimeMillis() - 60000);
        LocalCapture.recorded("2", Color.BLUE, System.currentTimeMillis());
        GalleryFragment local = CameraFragmentTest.localList(openTabs());
        waitFor(() -> local.recyclerView.getChildCount() == 2 && ((ImageView) local.recyclerView.getChildAt(1)
                .findViewById(R.id.gridItemImage)).getDrawable() instanceof BitmapDrawable);

        for (int i = 0; i < 2; i++) {
            ImageView image = local.recyclerView.getChildAt(i).findViewById(R.id.gridItemImage);
            assertEquals(View.VISIBLE, image.getVisibility());
            int shown = CameraThumbnailTest.middle(image);
            boolean isRed = red.equals(local.itemAdapter.getModels().get(i).file);
            assertEquals(isRed ? 255 : 0, Color.red(shown), 8);
            assertEquals(isRed ? 0 : 255, Color.blue(shown), 8);
        }
    }
}
