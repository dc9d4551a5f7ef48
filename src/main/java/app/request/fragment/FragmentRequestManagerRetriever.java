/*
 * Resolves a FragmentActivity or an attached Fragment to a RequestManager stored on a
 * RequestManagerFragment added to its FragmentManager. Off the main thread it falls back to the
 * retriever's application manager. A committed fragment cannot be found by findFragmentByTag at
 * once, so new fragments are kept in pendingFragments, keyed by FragmentManager, until a message
 * with code 2 sent through the retriever's handler reaches handlePendingMessage, which drops the
 * entry. supportFragmentGet creates each fragment's manager only once.
 */
package app.request.fragment;

import android.content.Context;
import android.os.Message;

import androidx.fragment.app.Fragment;

import app.common.LansatorLoaderFactory;
import app.common.RequestManager;
import app.render.tags.types.TypedFactory;
import app.render.util.RenderUtils;

import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

public class FragmentRequestManagerRetriever implements TypedFactory<FragmentActivity, Fragment, FragmentManager> {

  public final Map<FragmentManager, RequestManagerFragment> pendingFragments = new HashMap<>();
  public RequestManagerRetriever retriever;

  public RequestManager get(Context context) {
    if (context instanceof FragmentActivity) {
      FragmentActivity activity = (FragmentActivity) context;
      RequestManager requestManager;
      // Off the main thread no fragment is looked up or added, and the application-wide manager is
      // returned instead.
      if (RenderUtils.isNotMainThread()) {
        requestManager = retriever.getApplicationManager(activity.getApplicationContext());
      } else if (RequestManagerRetriever.isActivityAlive(activity)) {
        FragmentManager fm = activity.getSupportFragmentManager();
        requestManager = supportFragmentGet(activity, fm, /*parentHint=*/ null);
      } else {
        // The manager of an activity that is no longer alive is released at once.
        requestManager = new RequestManager(LansatorLoaderFactory.get(activity), retriever.getLifecycle(), retriever.getTreeNode());
        requestManager.onRelease();
      }
      return requestManager;
    }

    // Any context that is not a FragmentActivity yields null.
    return null;
  }
  public RequestManagerFragment getRequestManagerFragment(
          FragmentManager fm, Fragment parentHint) {
    // pendingFragments bridges the gap between the commit and the fragment becoming findable by
    // tag, so two calls in that window share one fragment instead of adding two.
    RequestManagerFragment current =
            (RequestManagerFragment) fm.findFragmentByTag("com.beltevik.manager.androidx");
    if (current == null) {
      current = pendingFragments.get(fm);
      if (current == null) {
        current = new RequestManagerFragment();
        current.parentHint = parentHint;
        // The activity path passes a null parentHint, so registration happens only for a fragment
        // that is attached to an activity.
        if (parentHint != null && parentHint.getActivity() != null) {
          current.registerWithContext(parentHint.getActivity());
        }
        pendingFragments.put(fm, current);
        fm.beginTransaction().add(current, "com.beltevik.manager.androidx").commitAllowingStateLoss();
        retriever.getHandler()
                .obtainMessage(2, fm).sendToTarget();
      }
    }
    return current;
  }

  public final RequestManager supportFragmentGet(
          Context context, FragmentManager fm, Fragment parentHint) {
    RequestManagerFragment current = getRequestManagerFragment(fm, parentHint);
    RequestManager requestManager = current.requestManager;
    // The manager is built lazily on the fragment's own lifecycle and stored there, so later calls
    // with the same FragmentManager return the same instance.
    if (requestManager == null) {
      LansatorLoaderFactory glide = LansatorLoaderFactory.get(context);
      requestManager = new RequestManager(glide, current.lifecycle, current.treeNode);
      current.requestManager = requestManager;
    }
    return requestManager;
  }

  public RequestManager get(Fragment fragment) {
    // A detached fragment has no activity to create a manager from, so this case fails at once.
    if (fragment.getActivity() == null) {
      throw new IllegalArgumentException("You cannot start a load on a fragment before it is attached");
    }
    if (RenderUtils.isNotMainThread()) {
      return retriever.getApplicationManager(fragment.getActivity().getApplicationContext());
    }
    // The child fragment manager ties the manager to this fragment's lifecycle rather than its
    // activity's.
    FragmentManager fm = fragment.getChildFragmentManager();
    return supportFragmentGet(fragment.getActivity(), fm, fragment);
  }

  public  boolean handlePendingMessage(Message message) {
    boolean handled = false;
    if (message.what == 2) {
      FragmentManager key = (FragmentManager) message.obj;
      // Only a message with code 2 whose FragmentManager still has a pending entry counts as
      // handled; any other message, or a repeat, returns false.
      if (pendingFragments.remove(key) != null) {
        handled = true;
      }
    }
    return handled;
  }
}
