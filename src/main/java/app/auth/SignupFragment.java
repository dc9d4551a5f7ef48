/*
 * Inflates the signup layout and passes the view to the hosting LoginActivity's signupSetup. The
 * activity comes from onAttach, which runs first. Debug logging stays off unless a caller sets the
 * flag.
 */
package app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.feed2.AppLog;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.LoginActivity;

public class SignupFragment extends Fragment
{
	public boolean debug = false;
	public View view;
	public LoginActivity activity = null;

	@Override
	public void onAttach(Activity activity)
	{
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than LoginActivity.
		this.activity = (LoginActivity)activity;
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(debug) AppLog.logDebug("SignupFragment", "onCreateView called!");
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.signup_view_3, container, false);
		// The view is set up here before the fragment returns it for attachment.
		activity.signupSetup(view);

		return view;
	}
}
