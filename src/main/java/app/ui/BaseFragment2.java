/*
 * Base for fragments that fills two public fields from the app-wide dependency component when
 * created, and keeps the attached context as a RowOptions.Callback when it implements that
 * interface. Subclasses read presenter, tracker and callback directly; the first two are set in
 * onCreate, and callback only if the attach-time cast succeeds.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.di.AppComponent;
import app.di.Navigator;
import app.feed2.AppLog;
import app.share.RowOptions;
import app.util.PreferencesManager;

import com.beltevik.lansator.AppController;

public abstract class BaseFragment2 extends Fragment {
  public static final String TAG = BaseFragment2.class.getSimpleName();

  public Navigator presenter;
  public PreferencesManager tracker;

  public RowOptions.Callback callback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The holder's component is cast to AppComponent, so the holder must hold one by the time any
    // subclass is created.
    AppComponent appComponent = (AppComponent) AppController.componentHolder.getComponent();

    // hand the component's provided objects to this fragment
    presenter = appComponent.navigatorProvider.get();
    tracker = appComponent.preferencesProvider.get();

    // Both fields are assigned before super.onCreate, so they are already set when the
    // superclass's creation steps run.
    super.onCreate(savedInstanceState);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // If the context does not implement the interface, the cast throws, callback keeps its
      // previous value (null on first attach) and only an info line is logged.
      callback = (RowOptions.Callback) context;
    } catch (ClassCastException ex) {
      AppLog.logInfo(TAG, "It is recommended that your "
          + context.toString() + " implements OnUIChangeCallback");
    }
  }
}
