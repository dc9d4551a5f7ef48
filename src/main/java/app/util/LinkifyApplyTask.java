/*
 * Runs on the main handler after LinkifyTask and sets the linkified text only if the view's
 * hash_tag_item tag still equals the task's timestamp, so results of older requests are discarded.
 */
package app.util;

import android.text.SpannableStringBuilder;

import com.beltevik.lansator.R;

public class LinkifyApplyTask implements Runnable {
    public final SpannableStringBuilder builder;
    public final LinkifyTask task;

    public LinkifyApplyTask(LinkifyTask task, SpannableStringBuilder builder) {
        this.task = task;
        this.builder = builder;
    }

    @Override
    public void run() {
        long restoredTime = (Long) task.view.getTag(R.id.hash_tag_item);
        if (restoredTime == task.timestamp)
            task.linkifier.setLinkedText(task.view, builder);
    }
}
