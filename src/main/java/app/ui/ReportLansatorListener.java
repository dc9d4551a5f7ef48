package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.api.LansatorApi;
import app.feed2.AnalyticsEvents;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.R;

import app.util.AppUtils;

/**
 * Reports the fragment's lansator. Success records a "FeedLansatorReport" event and shows a confirmation
 * toast, while failure shows an error toast.
 */
public class ReportLansatorListener implements DialogInterface.OnClickListener {
    public final FullscreenFragment fragment;

    public ReportLansatorListener(FullscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LansatorApi.reportLansator(fragment.lansator.lansatorId, new Response.Listener() {
            @Override
            public void onResponse(Object object) {
                final String lansatorId = (String) object;
                AnalyticsEvents.recordEvent("FeedLansatorReport", 1);
                // The activity is read when the callback runs, because the fragment may have lost
                // it by then. The toast appears only when AppUtils.isActivityAlive(ctx) holds.
                FragmentActivity ctx = fragment.getActivity();
                if (AppUtils.isActivityAlive(ctx)) {
                    Toast.makeText(ctx, R.string.m_REPORTED_LANSATOR, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FragmentActivity ctx = fragment.getActivity();
                if (AppUtils.isActivityAlive(ctx)) {
                    Toast.makeText(ctx, R.string.m_REPORT_ERR, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
