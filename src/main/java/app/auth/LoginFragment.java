/*
 * Inflates the login layout and hands the new view to the hosting LoginActivity, which sets it up.
 * The activity reference captured in onAttach is what onCreateView calls into. The debug flag
 * starts false, so the log line runs only if a caller sets it.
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

public class LoginFragment extends Fragment
{
    public boolean debug = false;
    public View view;
    public LoginActivity activity = null;

    @Override
    public void onAttach(Activity activity)
    {
        // The cast throws ClassCastException if the host is not a LoginActivity. onAttach runs
        // before onCreateView, so the field is set before initActivity uses it.
        this.activity = (LoginActivity)activity;
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(debug) AppLog.logDebug("LoginFragment", "onCreateView called!");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_login_3, container, false);

        // Setup runs before the view is returned, while it is not yet attached to the container.
        activity.initActivity(view);
        return view;
    }
}
