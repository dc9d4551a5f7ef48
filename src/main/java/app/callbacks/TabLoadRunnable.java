package app.callbacks;

import app.net.n_2;
import app.net.s;

import com.beltevik.lansator.activities.TabActivity;

import org.json.JSONObject;

public class TabLoadRunnable implements Runnable {

	public final TabActivity activity;

	public TabLoadRunnable(TabActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// A response is stored in pendingObject and must be a JSONObject. An error leaves
		// pendingObject unchanged.
		f.w.w.a(new n_2.c() {
			@Override
			public void a(Object o) {
				JSONObject response = (JSONObject) o;
				TabLoadRunnable.this.activity.pendingObject = response;
			}
		}, new n_2.b_2() {
			@Override
			public void a(s error) {

			}
		});
	}
}
