/*
 * Shows a page in a WebView, taking url and title from saved state or from the arguments. Caching
 * is turned off, and app links to the terms and privacy pages are swapped for web addresses.
 * onAttach requires the host to be a RowOptions.Callback; onResume then pushes toolbar options to
 * it, including a globe button that offers to open the page outside the app. Tapped links go to
 * the Navigator fetched in onViewCreated.
 */
package app.ui.callbacks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.di.AppComponent;
import app.di.Navigator;
import app.share.RowOptions;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;

import java.util.Locale;

public class WebViewFragment extends Fragment {

  public RowOptions.Callback callback;
  public Navigator linkHandler;
  public String title = null;
  public String url = null;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstance) {
    View rootView = inflater.inflate(R.layout.settings_webview, container, false);
    if (savedInstance == null) {
      // url must come from the saved state or from the arguments; a null url throws at toLowerCase below.
      savedInstance = getArguments();
    }
    if (savedInstance != null) {
      // Saved state and arguments share the keys "url" and "title".
      url = savedInstance.getString("url");
      title = savedInstance.getString("title");
    }
    // A lowercased copy is used, so the keyword checks below match any letter case.
    String lowerUrl = url.toLowerCase(Locale.US);

    // Bottom padding equal to the navigation bar height keeps the page from sitting under that
    // bar.
    if (ViewUtils.hasNavigationBar(getActivity())) {
      rootView.findViewById(R.id.container)
          .setPadding(0, 0, 0, ViewUtils.getNavigationBarHeight(getActivity()));
    }

    WebView browser = (WebView) rootView.findViewById(R.id.webview_container);
    // JavaScript is enabled, and no cache is used, the app cache is off and the existing cache,
    // disk files included, is cleared, so each load fetches the page again.
    browser.getSettings().setJavaScriptEnabled(true);
    browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    browser.getSettings().setAppCacheEnabled(false);
    browser.clearCache(true);
    LinkWebViewClient lwvClient = new LinkWebViewClient();
    browser.setWebViewClient(lwvClient);

    // map app links for the terms and privacy pages to their web pages
    if (lowerUrl.contains("app://")) {
      // Both checks run on the same lowercased URL, so a URL containing both words ends on the
      // privacy page, which is assigned last.
      if (lowerUrl.contains("terms")) {
        url = "https://site.example/terms";
      }

      if (lowerUrl.contains("privacy")) {
        url = "https://site.example/privacy";
      }
    }
    browser.loadUrl(url);

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    if (callback != null) {
      // Fresh options are built on each resume: no badge, a back arrow, and the globe as the right
      // icon.
      RowOptions newOptions = new RowOptions();
      newOptions.showBadge = false;
      newOptions.title = title;
      newOptions.setShowBack(true);
      newOptions.setRightIcon(R.drawable.ico_globe);
      newOptions.onRightClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setMessage(
              String.format(Locale.US, getResources().getString(R.string.m_OPEN_LINK_BODY), url))
              .setTitle(getResources().getString(R.string.m_OPEN_LINK_TITLE))
              .setCancelable(true)
              .setPositiveButton(getResources().getString(R.string.m_YES),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      // The url field is read at click time, so the intent gets the mapped web
                      // address rather than an app link.
                      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                      WebViewFragment.this.startActivity(intent, null);
                      if (getActivity() != null) {
                        // After handing the page to another app, the fragment is left by a back
                        // press.
                        getActivity().onBackPressed();
                      }
                    }
                  })
              .setNegativeButton(R.string.m_CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                  dialogInterface.cancel();
                }
              });
          AlertDialog alert11 = builder.create();
          alert11.show();
        }
      };
      callback.onOptionsChanged(newOptions);
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    AppComponent component = ((AppComponent)
        AppController.instance.getAppComponent());
    // linkHandler is set here, after onCreateView, and shouldOverrideUrlLoading relies on it.
    linkHandler = component.navigatorProvider.get();
  }

  public class LinkWebViewClient extends WebViewClient {

    @Override public void onPageFinished(WebView view, String url) {
      if (isAdded()) {
        try {
          // The page title replaces the stored title when none was given or when the page has a
          // non-empty title. With a given "Terms" and an empty page title, "Terms" stays. Any
          // NullPointerException in this block is swallowed.
          if (title == null || title.isEmpty() || !view.getTitle().isEmpty()) {
            title = view.getTitle();
            ((TabActivity) getActivity()).showTitleText(title);
          }
          ((TabActivity) getActivity()).showTitleText(title);
        } catch (NullPointerException e) {
        }
      }
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

      // Returning true for mailto links means the WebView neither loads them nor passes them on.
      if (url.startsWith("mailto")) {
        return true;
      }
      if (view.getHitTestResult() != null) {
        // A hit-test type above 0, the unknown type, means the load came from a tap on a
        // recognized element. That link opens through the Navigator with the current page title.
        // Other loads, such as redirects, stay in this WebView.
        if (view.getHitTestResult().getType() > 0) {
          linkHandler.openWebPage(url, view
              .getTitle());
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // A host that does not implement RowOptions.Callback fails fast with a ClassCastException
      // naming it.
      callback = (RowOptions.Callback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnUIChangeCallback");
    }
  }
}
