package app.callbacks;

import app.net.n_2;
import app.net.s;

import com.beltevik.lansator.activities.TabActivity;

/**
 * The activity argument is not kept, and errors are ignored.
 */
public class TabErrorListener implements n_2.b_2 {
	public TabErrorListener(TabActivity tabActivity) {
	}

	@Override
	public void a(s error) {
	}
	

}
