package app.callbacks;

import b.e.a.b.d.b_2;
import b.e.a.b.d.n.e_2;

import com.beltevik.lansator.activities.LoginActivity;

/**
 * The activity argument is not kept, and the failure callback is empty.
 */
public class LoginConnectionFailedListener implements e_2.c {
	public LoginConnectionFailedListener(LoginActivity loginActivity) {
	}

	@Override
	public void a(b_2 connectionResult) {
	}
}
