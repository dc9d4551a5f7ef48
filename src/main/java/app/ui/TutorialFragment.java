/*
 * Help screen. onCreateView inflates the tutorial layout, binds a TutorialAdapter over the
 * tutorials list in a grid, fills that list from the string bundles parsed from the resources, and
 * makes two views send a feedback email. onResume casts the host to TabActivity to set the help
 * title.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.feed2.AppLog;
import app.util.AppUtils;
import app.model2.StringBundle;
import app.util.ViewUtils;
import app.details.TutorialAdapter;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.views.widgets.ChannelsGridView;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends Fragment {

    public ChannelsGridView channelsGrid;
    public TutorialAdapter tutorialAdapter;
    public List<StringBundle> tutorials;

    // onCreateView creates the grid adapter
    // and fills it with the objects to be displayed.
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.tutorial_layout, container, false);

        channelsGrid = (ChannelsGridView) ret.findViewById(R.id.activityList);

        tutorials = new ArrayList<>();
        // The adapter shares the tutorials list instance, so changing tutorials and then notifying
        // updates the grid.
        tutorialAdapter = new TutorialAdapter(getActivity(), tutorials);
        channelsGrid.setAdapter(tutorialAdapter);

        ViewUtils.tintCompoundDrawables((TextView) AppUtils.findView(ret, R.id.contactUs), ContextCompat.getColor(getActivity(), R.color.colorAccent));

        View.OnClickListener feedbackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure to send the email is logged and never propagates out of the click.
                try {
                    AppUtils.sendFeedbackEmail(getActivity());
                } catch (Exception e) {
                    AppLog.logError("TutorialFragment", "Send email error " + e.toString());
                }
            }
        };

        AppUtils.findView(ret, R.id.bottom).setOnClickListener(feedbackClickListener);
        AppUtils.findView(ret, R.id.feedbackLayout).setOnClickListener(feedbackClickListener);

        channelsGrid.invalidateViews();
        // The list is emptied and the adapter notified before the parsed bundles go in, so the
        // grid holds only this parse.
        tutorials.clear();
        tutorialAdapter.notifyDataSetChanged();

        List<StringBundle> parsed = AppUtils.parseStringBundles(getResources());
        tutorials.addAll(parsed);
        tutorialAdapter.notifyDataSetChanged();

        return ret;
    }

    @Override
    public void onResume() {
        // The cast throws ClassCastException when the host is not a TabActivity, and the title is
        // set before super.onResume runs.
        TabActivity activity = (TabActivity) getActivity();
        activity.showTitleText(getResources().getString(R.string.m_HELP));

        super.onResume();
    }
}
