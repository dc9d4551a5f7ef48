package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.model2.GalleryItem;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 16 against the stand-in server: create a gallery, then edit it; the own gallery list shows both. */
@RunWith(RobolectricTestRunner.class)
public class GalleryManagerTest {

    @Test
    public void createThenEditGallery() throws Exception {
        TestServer.start();
        String name = "g" + Long.toString(System.nanoTime() % 1000000000L, 36);
        AppController.userProfile.token = TestServer.signIn(name);
        AppController.userProfile.tokenId = name;
        GalleryItem gallery = new GalleryItem();
        gallery.title = "Trees";
        gallery.description = "in spring";
        gallery.categoryPublic = true;
        final GalleryItem[] created = new GalleryItem[1];
        GalleryManager.createGallery(gallery, g -> created[0] = g);
        waitFor(() -> created[0] != null);
        assertNotNull(created[0].uid);

        gallery.title = "Old trees";
        final GalleryItem[] edited = new GalleryItem[1];
        GalleryManager.editGallery(gallery, g -> edited[0] = g);
        waitFor(() -> edited[0] != null);
        GalleryManager.refreshGalleries();
        waitFor(() -> GalleryManager.getVisibleGalleries().stream().anyMatch(g -> "Old trees".equals(g.title)));
        assertEquals(created[0].uid, GalleryManager.getVisibleGalleries().stream()
                .filter(g -> "Old trees".equals(g.title)).findFirst().get().uid);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
