/*
 * Sign-up screen that inflates its layout and hands it to the hosting LoginActivity to wire up;
 * the debug log is off unless WOOF is true.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.lansator.login.LoginActivity;

public class SignUpFragment extends Fragment {
    View view;
    private boolean WOOF = false;

    LoginActivity parent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (WOOF)
            DLog.d("SignupFragment", "onCreateView called!");

        view = inflater.inflate(R.layout.signup_view, container, false);

        // parent was set in onAttach, which the fragment lifecycle runs before onCreateView.
        parent.signupSetup(view);
        return view;
    }

    @Override
    public void onAttach(Activity context) {
        parent = (LoginActivity) context;
        super.onAttach(context);
    }
}
