package app.request.fragment;

import android.content.Context;
import android.os.Message;

import androidx.fragment.app.Fragment;

import app.common.LansatorLoaderFactory;
import app.common.RequestManager;
import app.render.tags.types.TypedFactory;
import app.render.util.RenderUtils;

import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;

import f.k.a.d_2;
import f.k.a.i_2;
import f.k.a.j_2;
import f.k.a.r;

import java.util.HashMap;
import java.util.Map;

public class FragmentRequestManagerRetriever implements TypedFactory<d_2, Fragment, i_2> {

  /**
   * Holds a fragment from its commit until message 2 is handled, so a second call in that window
   * reuses it instead of adding another.
   */
  public final Map<i_2, RequestManagerFragment> pendingFragments = new HashMap<>();
  public RequestManagerRetriever retriever;

  public RequestManager get(Context context) {
    if (context instanceof d_2) {
      d_2 activity = (d_2) context;
      RequestManager requestManager;
      // Off the main thread the application-level manager is returned.
      if (RenderUtils.isNotMainThread()) {
        requestManager = retriever.getApplicationManager(activity.getApplicationContext());
      } else if (RequestManagerRetriever.isActivityAlive(activity)) {
        i_2 fm = activity.h();
        requestManager = supportFragmentGet(activity, fm, /*parentHint=*/ null);
      } else {
        // The manager of an activity that is no longer alive is released at once.
        requestManager = new RequestManager(LansatorLoaderFactory.get(activity), retriever.getLifecycle(), retriever.getTreeNode());
        requestManager.onRelease();
      }
      return requestManager;
    }

    // Any context that is not a d_2 yields null.
    return null;
  }
  public RequestManagerFragment getRequestManagerFragment(
          i_2 fm, Fragment parentHint) {
    // This tag must match the one used when committing the fragment below.
    RequestManagerFragment current =
            (RequestManagerFragment) fm.a("com.beltevik.manager.androidx");
    if (current == null) {
      current = pendingFragments.get(fm);
      if (current == null) {
        current = new RequestManagerFragment();
        current.parentHint = parentHint;
        if (parentHint != null && parentHint.i() != null) {
          current.registerWithContext(parentHint.i());
        }
        pendingFragments.put(fm, current);
        r transaction = new f.k.a.a((j_2) fm);
        transaction.a(0, current, "com.beltevik.manager.androidx", 1);
        transaction.b();
        // handlePendingMessage removes the pending entry when this message arrives.
        retriever.getHandler()
                .obtainMessage(2, fm).sendToTarget();
      }
    }
    return current;
  }

  public final RequestManager supportFragmentGet(
          Context context, i_2 fm, Fragment parentHint) {
    RequestManagerFragment current = getRequestManagerFragment(fm, parentHint);
    RequestManager requestManager = current.requestManager;
    // The manager is created once per fragment and stored on it, so later calls reuse it.
    if (requestManager == null) {
      LansatorLoaderFactory glide = LansatorLoaderFactory.get(context);
      requestManager = new RequestManager(glide, current.lifecycle, current.treeNode);
      current.requestManager = requestManager;
    }
    return requestManager;
  }

  public RequestManager get(Fragment fragment) {
    if (fragment.i() == null) {
      throw new IllegalArgumentException("You cannot start a load on a fragment before it is attached");
    }
    if (RenderUtils.isNotMainThread()) {
      return retriever.getApplicationManager(fragment.i().getApplicationContext());
    }
    i_2 fm = fragment.o();
    return supportFragmentGet(fragment.i(), fm, fragment);
  }

  public  boolean handlePendingMessage(Message message) {
    boolean handled = false;
    // Returns false for other codes and for keys that are no longer pending.
    if (message.what == 2) {
      i_2 key = (i_2) message.obj;
      if (pendingFragments.remove(key) != null) {
        handled = true;
      }
    }
    return handled;
  }
}
