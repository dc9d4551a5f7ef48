/*
 * Holds the tab activity for a result task listener and adds no behaviour of its own.
 */
package app.callbacks;

import app.task.ResultTask;

import com.beltevik.lansator.activities.TabActivity;

public class TabListener implements ResultTask.ResultListener {
	public final TabActivity activity;

	public TabListener(TabActivity activity) {
		this.activity = activity;
	}
}
