/*
 * Decides whether to show a disclaimer overlay and records that the user dismissed it. The entry
 * point checks three gates in turn: the flavour string, the product region read through getprop,
 * and a flag in a private SharedPreferences file; only when all pass is the ViewStub inflated. The
 * overlay consumes clicks, and its button hides it and stores the flag so the checks stop at the
 * third gate from then on.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows a one-time disclaimer overlay on "miniSocialHW" builds running on
 * phones whose product region is CN.
 */
public class HwDisclaimer {
    private static final String HUAWEI_PREFERENCES = "HUAWEI";
    private static final String HUAWEI_SAW_DISCLAIMER = "HUAWEI_SAW_DISCLAIMER";

    /**
     * Continues only if the flavour string contains "miniSocialHW"; otherwise nothing is inflated.
     */
    public static void checkAndInflateHuaweiDisclaimer(final View view) {
        // Build flavour suffix
        if (!"universal".contains("miniSocialHW")) {
            return;
        }

        if (!isChinesePhone()) {
            return;
        }

        if (isDisclamerViewed(view.getContext())) {
            return;
        }

        final ViewStub inflater = (ViewStub) view.findViewById(R.id.huawei_stub);
        if (inflater == null) return;
        final View inflated = inflater.inflate();
        if (inflated == null) return;
        // The empty listener makes the overlay consume taps, so views beneath it do not receive
        // them.
        inflated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swallow clicks on the disclaimer overlay.
            }
        });
        final Button btn = (Button) inflated.findViewById(R.id.btn);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inflated != null)
                    inflated.setVisibility(View.GONE);
                    // Saved through the clicked view's context, after the overlay has been hidden.
                    saveDisclaimerViewed(v.getContext(), true);
                }
            });
        }
    }

    private static boolean isChinesePhone() {
        try {
            // Only the first output line of getprop is compared; no output gives null, which
            // counts as not CN, as does an IOException.
            final Process process = Runtime.getRuntime().exec("getprop ro.product.locale.region");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final String country = reader.readLine();
            process.destroy();
            if (country != null && !country.isEmpty() && country.equals("CN")) {
                return true;
            }
        } catch(final IOException e) {
        }
        return false;
    }

    private static boolean isDisclamerViewed(final Context c) {
        final SharedPreferences huawei_prefs = c.getSharedPreferences(HUAWEI_PREFERENCES,
                Context.MODE_PRIVATE);
        // A missing key counts as not viewed.
        return huawei_prefs.contains(HUAWEI_SAW_DISCLAIMER) &&
                huawei_prefs.getBoolean(HUAWEI_SAW_DISCLAIMER, false);
    }

    static boolean saveDisclaimerViewed(final Context c, final boolean viewed) {
        final SharedPreferences huawei_prefs = c.getSharedPreferences(HUAWEI_PREFERENCES,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = huawei_prefs.edit();
        editor.putBoolean(HUAWEI_SAW_DISCLAIMER, viewed);
        // commit() writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
}
