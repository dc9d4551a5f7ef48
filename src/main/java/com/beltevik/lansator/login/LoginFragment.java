/*
 * Inflates the login_fragment layout and hands the view to the host's initActivity before
 * returning it. The host must be a LoginActivity, cast in onAttach, which runs before
 * onCreateView.
 */
package com.beltevik.lansator.login;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;

public class LoginFragment extends Fragment {
    /**
     * While false, the log call in onCreateView is skipped.
     */
    private boolean WOOF = false;
    LoginActivity parent = null;

    View v;

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException when the host is not a LoginActivity.
        parent = (LoginActivity)activity;
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if( WOOF ) DLog.d("LoginFragment", "onCreateView called!");
        v = inflater.inflate(R.layout.login_fragment, container, false);
        parent.initActivity(v);

        return v;
    }
}
