package app.common;

import com.beltevik.sdk.viewer.LansatorException;

/**
 * An interface for listening to load events of a request started by a {@link RequestBuilder}.
 *
 * @param <R> The type of resource that is being loaded.
 */
public interface RequestListener<R> {

  /**
   * Called when a load fails.
   *
   * @param e     The underlying {@link LansatorException}.
   * @param model The model we were loading the object for.
   * @return {@code true} if the listener handled the error.
   */
  boolean onLoadFailed(LansatorException e, Object model);

  /**
   * Called when a load succeeds.
   *
   * @param model      The model that was loaded.
   * @return {@code true} if the listener handled the result.
   */
  boolean onResourceReady(Object model);
  /**
   * Called as a load advances; the scale of progress is set by whoever invokes it.
   */
  void onProgress(int progress);
}
