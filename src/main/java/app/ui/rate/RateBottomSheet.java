/*
 * Shows a two-step rating prompt in a bottom sheet and records the user's answer as a rate-dialog
 * state. show creates the sheet, picks a theme from the night mode, displays it through the
 * Navigator and logs an event. In onViewCreated, the first tap on either button only sets
 * reviewChosen and relabels the sheet. The second tap acts: positive on the review path stores
 * state 2 and opens the store listing, positive on the feedback path stores 3 and starts a
 * feedback email, and negative stores 1. The click listeners change the views that onCreateView
 * stored in fields, so onCreateView must run first.
 */
package app.ui.rate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.di.AppComponent;
import app.di.Navigator;
import app.util.AppUtils;
import app.util.PreferencesManager;
import app.util.ViewUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;


public class RateBottomSheet extends BottomSheetDialogFragment {

    /**
     * Resolved once, when the class is first initialized, from AppController.instance's component,
     * so that instance must exist before this class is first used.
     */
    public static PreferencesManager tracker = ((AppComponent) AppController.instance.getAppComponent()).getPreferencesManager();
    /**
     * Three states: null before the first tap, true after a first positive tap (review path),
     * false after a first negative tap (feedback path). It is a plain field, so a recreated sheet
     * starts again at null.
     */
    public Boolean reviewChosen = null;
    public AppCompatTextView titleView;
    public AppCompatButton positiveButton;
    public AppCompatButton negativeButton;


    public static void show(final Navigator navigator) {
        RateBottomSheet rateSheet = new RateBottomSheet();
        // night mode uses the dark bottom sheet theme
        rateSheet.setStyle(STYLE_NORMAL, AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ?
                R.style.Theme_Design_BottomSheetDialog :
                R.style.Theme_Design_Light_BottomSheetDialog);
        navigator.showDialog(rateSheet);
        // Logged on every show call, right after the dialog is handed to the navigator.
        AnalyticsEvents.recordEvent("RateAppShown", 1);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.rate_lansator_bottom_sheet, container, false);

        final AppCompatTextView titleView = (AppCompatTextView) contentView.findViewById(android.R.id.text1);
        final AppCompatButton positiveView = (AppCompatButton) contentView.findViewById(R.id.positive);
        final AppCompatButton negativeView = (AppCompatButton) contentView.findViewById(R.id.negative);

        // Kept in fields so that the click listeners set up in onViewCreated can relabel the title
        // and both buttons.
        this.titleView = titleView;
        this.positiveButton = positiveView;
        this.negativeButton = negativeView;

        // View.getForeground exists from API 23, so the ripple masks are only applied from that
        // level on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ViewUtils.setRippleMask(getContext(), negativeView.getForeground(), R.drawable.mask_round_16dp);
            ViewUtils.setRippleMask(getContext(), positiveView.getForeground(), R.drawable.mask_round_16dp);
        }

        return contentView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(reviewChosen == null) {
                    reviewChosen = true;
                    titleView.setText(R.string.m_RATE_REVIEW);
                    positiveButton.setText(R.string.m_OK);
                    negativeButton.setText(R.string.m_NO);
                } else {
                    if (reviewChosen) {
                        tracker.setAppRateDialogState(2);
                        AnalyticsEvents.recordEvent("RateAppDialogReview", 1);
                        final String appPackageName = getContext().getPackageName();
                        try {
                            // Tries the market: scheme first; when no activity handles it, the
                            // ActivityNotFoundException leads to the web store URL for the same
                            // package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), null);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)), null);
                        }
                    } else {
                        tracker.setAppRateDialogState(3);
                        AnalyticsEvents.recordEvent("RateAppDialogFeedback", 1);
                        try {
                            // Any exception from the email step is logged and swallowed, so the
                            // dismiss below still runs.
                            AppUtils.sendFeedbackEmail(getActivity());
                        } catch (Exception e) {
                            AppLog.logError("RateBottomSheetDialogFragment", "Send email error " + e.toString());
                        }
                    }
                    if (AppUtils.isFragmentAlive(RateBottomSheet.this)) {
                        RateBottomSheet.this.dismiss();
                    }
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviewChosen == null) {
                    reviewChosen = false;
                    titleView.setText(R.string.m_RATE_FEEDBACK);
                    positiveButton.setText(R.string.m_OK);
                    negativeButton.setText(R.string.m_NO);
                } else {
                    // The second negative tap records state 1 on either path, so declining after
                    // choosing review and declining after choosing feedback are stored the same
                    // way.
                    tracker.setAppRateDialogState(1);
                    AnalyticsEvents.recordEvent("RateAppDialogDeclined", 1);
                    if (AppUtils.isFragmentAlive(RateBottomSheet.this)) {
                        RateBottomSheet.this.dismiss();
                    }
                }
            }
        });
    }


}
