/*
 * Data holder pairing styled text with a timestamp, a user, a title and a subtitle.
 */
package app.model2;

import android.text.SpannableStringBuilder;

/**
 * holds a styled text entry
 */
public class SpannableEntry {

    public SpannableStringBuilder styledText;
    public long timestamp;
    public FeedUserItem user;
    public String title;
    public String subtitle;

    public String getTitle() {
        return title;
    }
}
