package app.callbacks;

import android.os.Bundle;

import b.e.a.b.d.n.e_2;

import com.beltevik.lansator.activities.LoginActivity;

/**
 * The activity argument is not kept, and both callbacks are empty.
 */
public class LoginConnectionCallbacks implements e_2.b_2 {
	public LoginConnectionCallbacks(LoginActivity loginActivity) {
	}

	@Override
	public void b(int cause) {
	}

	@Override
	public void c(Bundle bundle) {
	}
}
