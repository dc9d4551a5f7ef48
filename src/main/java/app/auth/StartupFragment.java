/*
 * Inflates the startup layout and lets the hosting LoginActivity set it up through initStartup.
 */
package app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.LoginActivity;

public class StartupFragment extends Fragment
{
	public LoginActivity activity = null;

	@Override
	public void onAttach(Activity activity)
	{
		// The cast requires a LoginActivity host, and onAttach must run before onCreateView
		// dereferences this field.
		this.activity = (LoginActivity)activity;
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.startup_view, container, false);
		activity.initStartup(view);
		return view;
	}
}
