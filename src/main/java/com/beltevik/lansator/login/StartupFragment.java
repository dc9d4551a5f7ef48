/*
 * Inflates the startup_fragment layout, lets the host's initStartup set it up, then lets
 * HwDisclaimer inspect and possibly add to the view. The host must be a LoginActivity, cast in
 * onAttach, which runs before onCreateView.
 */
package com.beltevik.lansator.login;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.lansator.HwDisclaimer;
import com.beltevik.lansator.R;

public class StartupFragment extends Fragment {
    private final boolean WOOF = false;
    private LoginActivity parent = null;

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException when the host is not a LoginActivity.
        parent = (LoginActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.startup_fragment, container, false);
        parent.initStartup(v);

        // Check for Huawei disclaimer
        HwDisclaimer.checkAndInflateHuaweiDisclaimer(v);

        return v;
    }
}
