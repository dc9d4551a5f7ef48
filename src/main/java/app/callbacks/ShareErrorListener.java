package app.callbacks;

import app.net.n_2;
import app.net.s;

import com.beltevik.lansator.activities.ShareInterfaceActivity;

/**
 * The activity argument is not kept, and errors are ignored.
 */
public class ShareErrorListener implements n_2.b_2 {
	public ShareErrorListener(ShareInterfaceActivity shareInterfaceActivity) {
    }

	@Override
	public void a(s error) {
	}

}
