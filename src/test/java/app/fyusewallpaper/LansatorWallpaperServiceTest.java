/*
 * The first test selects gallery1, seeds the loader's disk cache under "livewallpapers" with two
 * items, a1 and b2, creates the service and its engine and makes the engine visible. It then polls
 * until an item is current and checks the loader's account, the number of keys, and that the
 * renderer shows the chosen item. The second test switches the gallery between engine creation and
 * visibility, and checks that a new loader replaces the old one: the old loader is reset and the
 * new one is started for gallery2 with the engine's observer as its listener.
 */
package app.fyusewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.feed2.DiskCache;
import app.task.LansatorGalleryLoader;

import com.beltevik.lansator.AppController;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The wallpaper service started on the gallery chosen through "set as wallpaper" loads that
 * gallery's items (here from the loader's disk cache) and puts one of them up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LansatorWallpaperServiceTest {

  @Test
  public void startsAndShowsItemsOfChosenGallery() throws Exception {
    AppController.instance.switchLiveWallpaper("gallery1");
    // The cache lives in loader_cache under the app's data directory; the JSON holds one object
    // per item, keyed by its lansatorId, which is why two keys are expected below.
    DiskCache.open(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/loader_cache/"), 1,
        Integer.MAX_VALUE).put("livewallpapers", "{\"a1\":{\"lansatorId\":\"a1\"},\"b2\":{\"lansatorId\":\"b2\"}}");

    LansatorWallpaperService service = Robolectric.buildService(LansatorWallpaperService.class).create().get();
    LansatorWallpaperService.LansatorWallpaperEngine engine =
        (LansatorWallpaperService.LansatorWallpaperEngine) service.onCreateEngine();
    engine.onCreate(null);
    // The system shows the engine once it is attached; the gallery may have loaded before that.
    engine.onVisibilityChanged(true);
    // Polls at most 500 times with a 20 ms sleep each, about 10 s, and idles the main looper each
    // time so callbacks posted by the loader run.
    for (int i = 0; i < 500 && service.currentLansatorId == null; i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }

    assertEquals("gallery1", service.galleryLoader.accountId);
    // Both seeded entries, a1 and b2, reach the loader's data; either one may be put up.
    assertEquals(2, service.galleryLoader.galleryData.keys.size());
    assertTrue(Arrays.asList("a1", "b2").contains(service.currentLansatorId));
    assertEquals(service.currentLansatorId, engine.renderer.shownLansatorId);
  }

  @Test
  public void galleryChosenMeanwhileIsLoadedWhenShownAgain() {
    AppController.instance.switchLiveWallpaper("gallery1");
    LansatorWallpaperService service = Robolectric.buildService(LansatorWallpaperService.class).create().get();
    LansatorWallpaperService.LansatorWallpaperEngine engine =
        (LansatorWallpaperService.LansatorWallpaperEngine) service.onCreateEngine();
    engine.onCreate(null);
    // The loader created by onCreate is kept so the test can check that it is reset once the
    // gallery changes.
    LansatorGalleryLoader first = service.galleryLoader;

    AppController.instance.switchLiveWallpaper("gallery2");
    // The gallery changes before visibility, so it is this call that sees the new choice and swaps
    // the loader.
    engine.onVisibilityChanged(true);

    assertNotSame(first, service.galleryLoader);
    assertTrue(first.isReset());
    assertEquals("gallery2", service.galleryLoader.accountId);
    assertSame(engine.observer, service.galleryLoader.listener);
    assertTrue(service.galleryLoader.isStarted());
    service.onDestroy();
  }
}
