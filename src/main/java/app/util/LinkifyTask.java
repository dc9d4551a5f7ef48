/*
 * Runs on the worker handler and linkifies the view's current text off the main thread. It then
 * posts a LinkifyApplyTask, which carries the result and this task's timestamp, to the main
 * handler to apply it.
 */
package app.util;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.beltevik.lansator.AppController;

public class LinkifyTask implements Runnable {
    public final TextLinkifier linkifier;
    public final TextView view;
    public final long timestamp;

    public LinkifyTask(TextLinkifier linkifier, TextView view, long timestamp) {
        this.linkifier = linkifier;
        this.view = view;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        SpannableStringBuilder newText = linkifier.linkify(view.getContext(), view.getText().toString());
        AppController.instance.getMainHandler().post(new LinkifyApplyTask(this, newText));
    }
}
