/*
 * Shows one carousel entry as a header card with a thumbnail, title and description, and opens the
 * entry's target when the card is tapped. The entry arrives as the "item" argument in onCreate and
 * is then read by onCreateView and the click listener. Title and description text is looked up as
 * a string resource name where one matches. On a tap, the entry type picks what item.target is
 * cast to, and the result goes to the Navigator obtained in the constructor.
 */
package app.ui;

import com.bumptech.glide.Glide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.di.AppComponent;
import app.di.Navigator;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.model2.AddressPayload;
import app.model2.CarouselEntry;
import app.model2.Location2;
import app.model2.NamedValue;
import app.model2.UserCategory;
import app.util.AppUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;

public class HeaderFragment extends Fragment {
	public View headerView;
	public CarouselEntry item;
	public Navigator navigator;
	
	/**
	 * The navigator comes from the app component here, so AppController.instance must already hold
	 * its component when the fragment is constructed.
	 */
	public HeaderFragment() {
		// Java Fragment requires public empty constructor
		navigator = ((AppComponent) AppController.instance.getAppComponent()).navigatorProvider.get();
	}

	public final void openHelp() {
		// The analytics event is recorded before the tutorial is shown.
		AnalyticsEvents.recordEvent("SettingsHelpSegue", 1);
		TutorialFragment fragment = new TutorialFragment();
		navigator.showFragment(fragment, true, false);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		headerView = inflater.inflate(R.layout.explore_header_item, container, false);
		AppCompatTextView titleView = (AppCompatTextView) AppUtils.findView(headerView, R.id.title);
		AppCompatTextView descView = (AppCompatTextView) AppUtils.findView(headerView, R.id.description);
		ImageView imageView = (ImageView) AppUtils.findView(headerView, R.id.thumb);

		if (item != null && item.thumb != null) {
			AppUtils.loadImage(getActivity(), item.thumb, imageView, null);
		}

		if (item != null && !titleView.getText().equals(item.title)) {
			titleView.setText(getLocalizedString(item.title));
		}
		// A description that is exactly two double-quote characters is left unset; user entries
		// get an "@" prefix, so "name" shows as "@name".
		if (item != null && !descView.getText().equals(item.desc) && !item.desc.equals("\"\"")) {
			descView.setText(item.type == CarouselEntry.CarouselType.CarouselUser ? "@" + getLocalizedString(item.desc) : getLocalizedString(item.desc));
		}

		final TabActivity activity = (TabActivity) getActivity();
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.logDebug("HeaderFragment", "onClick" + item.type);

				// Each case casts item.target to the type its entry type carries, and most cases
				// skip a null target.
				switch (item.type) {
					case CarouselTutorial:
						openHelp();
						break;

					case CarouselUser: {
						String userId = (String) item.target;
						if (userId != null) {
							navigator.openUser(userId, null);
						}
					}
						break;

					case CarouselLansator: {
						AddressPayload addressPayload = (AddressPayload) item.target;
						if (addressPayload != null) {
							navigator.openLansatorById(addressPayload.address);
						}
					}
						break;

					case CarouselWeb: {
						String url = (String) item.target;
						navigator.openWebPage(url, item.title);
					}
						break;

					case CarouselCategory: {
						UserCategory category = (UserCategory) item.target;
						if (category != null) {
							navigator.openCategory(category.uid, null, null, null, null, null, null, true);
						}
					}
						break;

					case CarouselTag: {
						String url = (String) item.target;
						if (url != null) {
							navigator.openDeepLink(url);
						}
					}
						break;

					case CarouselYoutube: {
						NamedValue namedValue = (NamedValue) item.target;
						// The video id is the last "/"-separated segment of the value, so
						// "a/b/XYZ" gives "XYZ"; the app scheme is tried first and the web page
						// opens when no activity handles it.
						String[] sp = namedValue.value.split("/");
						int i = sp.length;
						if (i > 0) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + sp[i - 1]));
								startActivity(intent, null);
							} catch (ActivityNotFoundException e) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + sp[i - 1]));
								startActivity(intent, null);
							}
						}
					}
						break;

					case CarouselLocation: {
						Location2 location = (Location2) item.target;
					}
						break;

					default:
						AppLog.logWarning("HeaderFragment", "onClick Unknown type. Unimplemented!");
						break;
				}
			}
		});
		
		return headerView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() must be non-null here; without an "item" argument the field stays null
		// and the card keeps the layout's own texts.
		if (getArguments().getSerializable("item") != null) {
			item = (CarouselEntry) getArguments().getSerializable("item");
		}

	}

	public final String getLocalizedString(String key) {
		String packageName = getActivity().getPackageName();
		// Treats key as a string resource name: a matching name returns that resource's text,
		// while an unknown name gives id 0 and key is returned unchanged.
		int resId = getResources().getIdentifier(key, "string", packageName);
		if (resId != 0) {
			return (String) this.getResources().getText(resId);
		} else {
			return key;
		}
	}
}
