package app.ui;

import static com.beltevik.lansator.TestApp.openTabs;
import static com.beltevik.lansator.TestApp.signIn;
import static com.beltevik.lansator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TestServer;
import com.beltevik.lansator.activities.TabActivity;

import app.util.LinkSpan;
import app.util.TextLinkifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: on an item opened from TabActivity a user posts a comment that mentions the owner; it then lists under the item.
 * In the Light scheme: the dialog stays dark, and its rows' texts are light on it (the name's link too;
 * a mention in the text too; the names it suggests for a mention too).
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
        // a suggestion's name is light on the dark popup too
        TextView suggested = comments.searchAdapter.getView(0, null, comments.commentsList).findViewById(R.id.autoCompleteResult);
        assertTrue(Color.luminance(suggested.getCurrentTextColor()) > 0.5f);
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
        // the name and the mention in the text are drawn in their link spans' colour: opaque and light,
        // not transparent nor the activity's dark text colour
        for (int id : new int[] {R.id.name, R.id.comment}) {
            TextView text = comments.commentsList.getChildAt(0).findViewById(id);
            TextPaint paint = new TextPaint();
            ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class)[0].updateDrawState(paint);
            assertTrue(Color.alpha(paint.getColor()) == 255 && Color.luminance(paint.getColor()) > 0.5f);
        }
        JSONObject listed = new JSONObject(TestServer.get(TestServer.API + "data/comment/get/" + item
                + "?access_token=" + AppController.getAccessToken())).getJSONArray("entries").getJSONObject(0);
        assertEquals("@[" + owner + "~" + owner + "]] nice tree", listed.getString("y"));
    }

    // a mention with nothing after the '~' links its user instead of crashing the list
    @Test
    public void mentionWithEmptyDisplayName() {
        SpannableStringBuilder text = new TextLinkifier(Color.WHITE).linkify(RuntimeEnvironment.getApplication(), "@[bob~]] hi");
        assertEquals("@ hi", text.toString());
        assertEquals("bob", text.getSpans(0, text.length(), LinkSpan.class)[0].target);
    }
}
