package app.ui;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: on an item opened from TabActivity a user posts a comment that mentions the owner; it then lists under the item.
 * In the Light scheme (issue 33): the dialog stays dark, and its rows' texts are light on it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsDialogTest {

    @Test
    public void postCommentMentioningOwner() throws Exception {
        String owner = signIn("o");
        String item = TestServer.upload(AppController.userProfile.token, "A tree");
        String me = signIn("c");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        TabActivity tabs = openTabs();
        tabs.navigator.openLansatorById(item);
        FullscreenFragment screen = (FullscreenFragment) tabs.navigator.currentFragment();
        waitFor(() -> screen.commentButton != null);

        screen.commentButton.performClick();
        waitFor(() -> tabs.navigator.activeDialog instanceof CommentsDialog
                && ((CommentsDialog) tabs.navigator.activeDialog).commentInput != null);
        CommentsDialog comments = (CommentsDialog) tabs.navigator.activeDialog;
        comments.commentInput.setText("@");
        waitFor(() -> comments.searchAdapter.getCount() > 0);
        assertEquals("@[" + owner + "~" + owner + "]]", comments.searchAdapter.getItem(0));
        comments.commentInput.setText(comments.searchAdapter.getItem(0));
        comments.commentInput.append("nice tree");
        assertEquals("@" + owner + " nice tree", comments.commentInput.getText().toString());
        comments.rootView.findViewById(R.id.postButton).performClick();
        waitFor(() -> comments.comments.size() == 1);

        assertEquals(1, comments.comments.size());
        assertEquals(me, comments.comments.get(0).user.userName);
        assertEquals("@" + owner + " nice tree", comments.comments.get(0).styledText.toString());
        waitFor(() -> comments.commentsList.getChildCount() == 1);
        for (int id : new int[] {R.id.name, R.id.comment, R.id.timestamp}) {
            assertTrue(Color.luminance(((TextView) comments.commentsList.getChildAt(0).findViewById(id)).getCurrentTextColor()) > 0.5f);
        }
        JSONObject listed = new JSONObject(TestServer.get(TestServer.API + "data/comment/get/" + item
                + "?access_token=" + AppController.getPhoneNumber())).getJSONArray("entries").getJSONObject(0);
        assertEquals("@[" + owner + "~" + owner + "]] nice tree", listed.getString("y"));
    }
}
