/*
 * Robolectric tests drive the signed-in user's own profile galleries tab against the test server.
 * They create then rename a gallery, delete one through its long-press menu, and check that
 * gallery tiles show their cover item and open their gallery on a tap. Each test opens
 * TabActivity, selects tab 4 and waits until ProfileFragment holds a GalleryFragment with loaded
 * items. It then clicks RecyclerView rows or popup menu rows and polls the server's profile data
 * until the change shows. The row and pickMenuRow helpers run a layout pass before asking for a
 * view holder, because findViewHolderForAdapterPosition gives null for rows not yet laid out.
 */
package app.gallery2;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.ProfileFragment;
import app.model2.GalleryItem;
import app.model2.LansatorRecord;
import app.ui.FullscreenViewerTest;
import app.ui.GalleryEditFragment;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.items.LansatorItem;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestApp;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job: on the own profile's galleries tab a user creates a gallery, then edits it from its menu.
 * A gallery's tile shows its cover item. With three galleries, each tile shows its cover, one alone in its row too.
 * A tap through the window on a shown tile's picture opens its gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    @Test
    public void createThenEditGallery() throws Exception {
        String name = signIn("g");
        // a later start: on the first one TabActivity ignores back, which closes the edit screen
        TabActivity tabs = openTabs();
        tabs.navigator.selectTab(4);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        // The adapter must hold more than one item before any row is used, because row 0 is
        // clicked next.
        waitFor(() -> profile.fragmentHolder.currentFragment() instanceof GalleryFragment
                && ((GalleryFragment) profile.fragmentHolder.currentFragment()).itemAdapter.getAdapterItemCount() > 1);
        GalleryFragment galleries = (GalleryFragment) profile.fragmentHolder.currentFragment();

        // Clicking adapter position 0 opens GalleryEditFragment for a new gallery, so that first
        // position works as the create entry.
        row(galleries, 0).performClick();
        waitFor(() -> tabs.navigator.currentFragment() instanceof GalleryEditFragment);
        save((GalleryEditFragment) tabs.navigator.currentFragment(), "Trees");
        // Saving is asynchronous, so the test waits until the fragment's own item list has the new
        // title. The server's profile JSON must then hold the new gallery's uid as a quoted
        // string.
        waitFor(() -> galleries.getItems().stream().anyMatch(g -> "Trees".equals(g.title)));
        GalleryItem created = galleries.getItems().stream().filter(g -> "Trees".equals(g.title)).findFirst().get();
        assertTrue(galleriesOf(name).contains("\"" + created.uid + "\""));
        // After saving, the navigator is back on the profile, so the edit screen has closed.
        assertTrue(tabs.navigator.currentFragment() instanceof ProfileFragment);

        // A long press on the created gallery's row opens its popup menu. The menu entry with
        // identifier 4 leads to the edit screen again.
        row(galleries, galleries.getItems().indexOf(created)).performLongClick();
        pickMenuRow(4);
        waitFor(() -> tabs.navigator.currentFragment() instanceof GalleryEditFragment);
        save((GalleryEditFragment) tabs.navigator.currentFragment(), "Old trees");
        waitFor(() -> galleriesOf(name).contains("Old trees"));

        assertTrue(galleriesOf(name).contains("Old trees"));
        // The GalleryItem object taken before the edit now carries the new title, so the list
        // updated that object in place.
        assertEquals("Old trees", created.title);
    }

    /**
     * Returns the raw body of the server's profile data for the user. Checked exceptions are
     * wrapped in IllegalStateException, so callers, including waitFor lambdas, need no throws
     * clause.
     */
    private static String galleriesOf(String user) {
        try {
            return TestServer.get(TestServer.API + "data/profile?user=" + user + "&access_token=" + AppController.getAccessToken());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static android.view.View row(GalleryFragment galleries, int position) {
        RecyclerView list = galleries.recyclerView;
        // Measuring, then laying out in a 1080 by 4000 pixel box, makes RecyclerView bind holders
        // for the rows that fit in that height. A position lying below that height still has no
        // holder, and itemView would then throw.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * This only types the name and presses the action button; it does not wait for the save, so
     * callers wait on the result themselves.
     */
    private static void save(GalleryEditFragment edit, String title) {
        ((EditText) edit.rootView.findViewById(R.id.name)).setText(title);
        edit.rootView.findViewById(R.id.action).performClick();
    }

    @Test
    public void deleteGalleryFromItsMenu() throws Exception {
        String name = signIn("d");
        // The gallery is created straight on the server, before the tabs open. The "i" field of
        // the reply holds its uid.
        String uid = new JSONObject(TestServer.post(TestServer.API + "user/category/make?access_token="
                + AppController.getAccessToken(), "title=Rocks&public=1")).getString("i");
        TabActivity tabs = openTabs();
        GalleryFragment galleries = galleriesListing(tabs, uid);
        GalleryItem rocks = galleries.getItems().stream().filter(g -> uid.equals(g.uid)).findFirst().get();

        row(galleries, galleries.getItems().indexOf(rocks)).performLongClick();
        // The menu entry with identifier 6 shows a confirmation AlertDialog. Deletion proceeds
        // only after its positive button is pressed.
        pickMenuRow(6);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !galleriesOf(name).contains(uid));

        assertFalse(galleriesOf(name).contains(uid));
        // Besides the server, the fragment's item list must have dropped the same GalleryItem
        // object.
        assertFalse(galleries.getItems().contains(rocks));
    }

    /** The own profile's galleries tab, once it lists the gallery uid. */
    private static GalleryFragment galleriesListing(TabActivity tabs, String uid) throws InterruptedException {
        tabs.navigator.selectTab(4);
        ProfileFragment profile = (ProfileFragment) tabs.navigator.currentFragment();
        // getItems is null until the first load, so the null check comes before the stream.
        waitFor(() -> profile.fragmentHolder.currentFragment() instanceof GalleryFragment
                && ((GalleryFragment) profile.fragmentHolder.currentFragment()).getItems() != null
                && ((GalleryFragment) profile.fragmentHolder.currentFragment()).getItems().stream().anyMatch(g -> uid.equals(g.uid)));
        return (GalleryFragment) profile.fragmentHolder.currentFragment();
    }

    private static void pickMenuRow(long id) {
        // The menu is the latest popup window shown for the application, cast to
        // SimplePopupDialog.
        SimplePopupDialog<?> menu = (SimplePopupDialog<?>) shadowOf(AppController.instance).getLatestPopupWindow();
        int row = 0;
        // This finds the adapter row whose identifier equals id, scanning from 0. Row order
        // therefore does not matter.
        while (menu.adapter.getAdapterItem(row).getIdentifier() != id) {
            row++;
        }
        // The popup's list gets the same manual measure and layout as row, in a 1080 by 2000 box,
        // so the matching row has a holder to click.
        menu.recyclerView.measure(0, 0);
        menu.recyclerView.layout(0, 0, 1080, 2000);
        menu.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    @Config(qualifiers = "h1500dp") // the tiles in the later rows are laid out
    public void galleryTilesShowTheirCoverItems() throws Exception {
        // One uploaded 64 by 48 item becomes the cover of all three galleries, so every tile
        // should show its id.
        LansatorRecord cover = FullscreenViewerTest.uploadedItem("cover", "a cover", 64, 48);
        String token = AppController.userProfile.token;
        List<String> uids = new ArrayList<>();
        for (String title : new String[]{"Dunes", "Cliffs", "Reefs"}) {
            uids.add(new JSONObject(TestServer.post(TestServer.API + "user/category/make?access_token=" + token,
                    "title=" + title + "&public=1")).getString("i"));
            // Adds the cover to the gallery just made, which is the last uid in the list.
            TestServer.post(TestServer.API + "user/category/add?access_token=" + token, "uid=" + uids.get(uids.size() - 1) + "&entry=" + cover.lansatorId);
        }
        TabActivity tabs = TestApp.openAs(token);
        // The third gallery was made last, so once its uid is listed, all three are listed.
        GalleryFragment galleries = galleriesListing(tabs, uids.get(2));

        // with the create tile and the default gallery, the last tile is alone in its row
        for (String uid : uids) {
            // The item's index in getItems is used as its adapter position.
            int position = galleries.getItems().indexOf(galleries.getItems().stream().filter(g -> uid.equals(g.uid)).findFirst().get());
            // A Supplier refetches the holder on each poll, because the list can bind a different
            // holder for the position while it settles.
            Supplier<LansatorItem.LansatorViewHolder> tile = () -> (LansatorItem.LansatorViewHolder) galleries.recyclerView.findViewHolderForAdapterPosition(position);
            // A tile counts as shown once its holder exists, its lansatorData is set and ready,
            // and its view has a nonzero height.
            assertTrue(waitFor(() -> tile.get() != null && tile.get().lansatorView.lansatorData != null
                    && tile.get().lansatorView.lansatorData.ready && tile.get().lansatorView.getHeight() > 0));
            assertEquals(cover.lansatorId, tile.get().lansatorView.lansatorData.id);
        }

        // once a tile's capture shows, a tap on its picture opens its gallery
        LansatorItem.LansatorViewHolder last = (LansatorItem.LansatorViewHolder) galleries.recyclerView.findViewHolderForAdapterPosition(galleries.getItems().size() - 1);
        // The tap only comes once the tile's display is running, that is, once its capture is
        // showing.
        assertTrue(waitFor(() -> last.lansatorView.display.isRunning()));
        TestApp.tap(last.lansatorView, SystemClock.uptimeMillis());
        // The target is the feed package's GalleryFragment, a different class from the one in this
        // package. The tapped tile is the last adapter position, yet the expected BUNDLE_GALLERY
        // is the first uid made here.
        assertTrue(waitFor(() -> tabs.navigator.currentFragment() instanceof app.ui.feed.GalleryFragment
                && uids.get(0).equals(tabs.navigator.currentFragment().getArguments().getString("BUNDLE_GALLERY"))));
    }
}
