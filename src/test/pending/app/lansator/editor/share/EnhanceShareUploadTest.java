package app.lansator.editor.share;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.sdk.common.ext.filter.BukowskiToneCurve;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 23: a local item gets a tone filter and a description, is posted (UploadTask2 against the
 * stand-in server) and then shows in the home feed with that description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EnhanceShareUploadTest {

    @Test
    public void filteredDescribedItemUploadsAndShowsInFeed() throws Exception {
        AppController.userProfile.token = com.beltevik.lansator.activities.ShareInterfaceActivityTest.SignIn.token("enhance");
        File item = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local_item");
        item.mkdirs();

        Bundle args = new Bundle();
        args.putString("BUNDLE_LOCAL_LANSATOR", item.getAbsolutePath());
        args.putInt(EnhanceShareFragment.BUNDLE_STATE, EnhanceShareFragment.STATE_LOCAL);
        EnhanceShareFragment fragment = new EnhanceShareFragment();
        fragment.setArguments(args);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        if (fragment.editor != null) {
            fragment.filterListener.onSelected(new BukowskiToneCurve());
        }
        String description = "filtered " + System.nanoTime();
        fragment.descriptionText.setText(description);
        fragment.shareButton.performClick();

        boolean inFeed = false;
        for (int i = 0; i < 300 && !inFeed; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            String feed = new String(new URL("http://127.0.0.1:8089/api/1.4/data/?length=50&offset=0&access_token="
                    + AppController.userProfile.token).openStream().readAllBytes());
            inFeed = feed.contains(description);
        }
        assertTrue(inFeed);
    }
}
