package app.request.fragment;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.common.RequestManager;
import app.render.tags.types.TagMarker;

import com.beltevik.sdk.viewer.manager.ActivityFragmentLifecycle;

/**
 * A view-less fragment added to an activity or fragment so that its request manager follows the
 * host's start, stop and destroy.
 */
public class RequestManagerFragment extends Fragment {

  public final ActivityFragmentLifecycle lifecycle = new ActivityFragmentLifecycle();
  public final TagMarker treeNode = new TagMarker() { };
  public RequestManager requestManager;
  public Fragment parentHint;
  public Activity rootActivity;

  /** Remembers the activity the fragment's host lives in, before the fragment is attached. */
  public void registerWithContext(Activity activity) {
    rootActivity = activity;
  }

  @Override
  public void onStart() {
    super.onStart();
    lifecycle.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    lifecycle.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    lifecycle.onDestroy();
    rootActivity = null;
  }
}
