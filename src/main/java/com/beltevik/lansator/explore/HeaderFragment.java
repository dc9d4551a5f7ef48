/*
 * Shows one carousel slide as a header. onCreate reads the CarouselEntry that newInstance stored
 * in the arguments, and onCreateView loads its thumbnail and fills in the title and description,
 * trying each text as a string resource name first. A tap opens a destination chosen by the entry
 * type, with target cast to the class that type expects. Lansator, user, category and web entries
 * are opened through TabActivity methods, tutorials through a fragment transaction, and YouTube
 * entries through a view intent.
 */
package com.beltevik.lansator.explore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.data.LansatorEntry;
import com.beltevik.lansator.data.Location;
import com.beltevik.lansator.data.UserCategory;
import com.beltevik.lansator.data.YoutubeEntry;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.ViewHolder;
import com.beltevik.lansator.tutorial.TutorialFragment;
import com.beltevik.lansator.util.ComponentUtils;

public class HeaderFragment extends Fragment {

    private static final String TAG = "HeaderFragment";

    /**
     * Null when the fragment was created without an entry; in that case the click handler does
     * nothing.
     */
    CarouselEntry item;
    private View fragmentView;

    /**
     * Get a localized string from a resource. If no such resource is found the same string is
     * returned.
     */
    private String getStringResourceByName(String aString) {
        // getIdentifier returns 0 when no string resource has that name. A title such as My
        // Gallery cannot name a resource, so it is shown as given.
        final String packageName = getActivity().getPackageName();
        final int resId = getResources().getIdentifier(aString, "string", packageName);
        if (resId != 0) {
            return (String) getResources().getText(resId);
        } else {
            return aString;
        }
    }

    /**
     * A null entry still yields an empty, non-null Bundle, so getArguments in onCreate is non-null
     * and item stays null.
     */
    public static HeaderFragment newInstance(CarouselEntry entry) {
        final HeaderFragment fragment = new HeaderFragment();

        final Bundle bundle = new Bundle();
        if (entry != null) {
            bundle.putSerializable("item", entry);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    final void segueToTutorialsView() {
        CountlyEvents.registerSettingsHelpSegue();
        ComponentUtils.transactionToFragment(new TutorialFragment(), getActivity(),
                "tutorials");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().getSerializable("item") != null) {
            item = (CarouselEntry) getArguments().getSerializable("item");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.header_blur_layout, container, false);
        final LatoTextView title = (LatoTextView) ViewHolder.get(fragmentView, R.id.title);
        final LatoTextView content = (LatoTextView) ViewHolder.get(fragmentView, R.id.content);
        final ImageView image = (ImageView) ViewHolder.get(fragmentView, R.id.headerBlurImage);

        if (item != null && item.thumb != null) {
            ImageHelper.loadGlideImage(getActivity(), item.thumb, image);
        }

        // The title is only replaced when the view's text differs from the raw title.
        if (item != null && !title.getText().equals(item.title)) {
            title.setText(getStringResourceByName(item.title));
        }

        // A description made of just two quote characters counts as empty and leaves the content
        // text unchanged. User entries get an @ prefix, so a desc of abc shows as @abc.
        if (item != null && !content.getText().equals(item.desc) && !item.desc.equals("\"\"")) {
            if (CarouselEntry.CarouselType.CarouselUser == item.type) {
                content.setText("@" + getStringResourceByName(item.desc));
            } else {
                content.setText(getStringResourceByName(item.desc));
            }
        }

        // The host has to be a TabActivity; the listener does nothing when item is not set.
        final TabActivity activity = (TabActivity) getActivity();
        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item == null) {
                    return;
                }
                Log.d(TAG, "onClick" + item.type);
                switch (item.type) {
                    case CarouselLansator:
                        // The lansator screen is opened by id, and the target must be a
                        // LansatorEntry for this cast to succeed.
                        final LansatorEntry lansator = (LansatorEntry) item.target;
                        if (lansator != null) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("type", "id");
                            bundle.putString("id", lansator.uid);
                            // Appending the current time gives each open of the same lansator its own
                            // tag.
                            activity.segueWithArgs(bundle, lansator.uid + "_" + System.currentTimeMillis());
                        }
                        break;
                    case CarouselUser:
                        // The username serves as the lookup value, the display name and the segue
                        // tag.
                        final String username = (String) item.target;
                        if (username != null) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("type", "username");
                            bundle.putString("username", username);
                            bundle.putString("display", username);
                            activity.segueWithArgs(bundle, "" + username);
                        }
                        break;
                    case CarouselTag:
                        final String tag = (String) item.target;
                        if (tag != null) {
                        }
                        break;
                    case CarouselCategory:
                        // Builds a public GalleryItem with the category uid and makes it the
                        // active gallery before the segue. The local item declared below hides the
                        // field, which is why the tag is read from HeaderFragment.this.item.
                        final UserCategory category = (UserCategory) item.target;
                        if (category != null) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("type", "gallery");
                            bundle.putString("uid", category.uid);

                            final GalleryItem item = new GalleryItem();
                            item.setUid(category.uid);
                            item.setCategoryPublic(true);
                            ((TabActivity)getActivity()).setActiveGalleryItem(item);
                            activity.segueWithArgs(bundle, HeaderFragment.this.item.uid);
                        }
                        break;
                    case CarouselWeb:
                        // The URL and the slide title are passed to the settings web view.
                        final String url = (String) item.target;
                        final Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("title", HeaderFragment.this.item.title);
                        activity.segueToSettingsWebView(bundle);
                        break;
                    case CarouselLocation:
                        final Location location = (Location) item.target;
                        if (location != null) {
                        }
                        break;
                    case CarouselTutorial:
                        // Logs the help segue event before the fragment transaction.
                        segueToTutorialsView();
                        break;
                    case CarouselYoutube:
                        final YoutubeEntry youtubeEntry = (YoutubeEntry) item.target;
                        // The video id is the last slash-separated part, so a url ending in
                        // /embed/abc123 gives abc123. split drops trailing empty parts, so a
                        // trailing slash still yields the id before it.
                        String youtubeURL = youtubeEntry.url;
                        String[] url_parts = youtubeURL.split("/");
                        int url_part_size = url_parts.length;
                        if (url_part_size > 0) {
                            Intent intent;
                            // The YouTube app scheme is tried first; if no activity handles it,
                            // the same id is opened as a web watch page.
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url_parts[url_part_size - 1]));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + url_parts[url_part_size - 1]));
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        // Reached by entries whose type is DEFAULT.
                        Log.w(TAG, "onClick Unknown type. Unimplemented!");
                }
            }
        });
        return fragmentView;
    }
}
