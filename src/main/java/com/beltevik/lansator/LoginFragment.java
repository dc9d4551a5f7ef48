/*
 * Inflates the login layout and hands it to the hosting LoginActivity's initActivity to set up.
 * onAttach stores the host before onCreateView uses it, so the fragment works only inside
 * LoginActivity. The Facebook login button is hidden when GlobalConstants.country is CHINA.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.widget.LoginButton;
import com.beltevik.lansator.login.LoginActivity;

/**This class is used as part of the {@link LoginActivity}. It shows the login layout.
 */
public class LoginFragment extends Fragment {

    /**
     * Debug switch; when true, onCreateView logs each call.
     */
    private boolean              WOOF   = false;
    View view;
    LoginActivity parent = null;


    @Override
    public void onAttach(final Activity activity) {
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        parent = (LoginActivity) activity;
        super.onAttach(activity);
        
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (WOOF) {
            DLog.d("LoginFragment", "onCreateView called!");
        }

        view = inflater.inflate(R.layout.login_fragment, container, false);

        parent.initActivity(view);

        LoginButton loginButton = (LoginButton) view.findViewById(R.id.fb_container);

        switch (GlobalConstants.country) {
            case CHINA:
                loginButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        return view;
    }
}
