package com.beltevik.sdk.viewer.internal.request;

import app.request.options.BaseRequestOptions;

/**
 * An extension on {@link BaseRequestOptions}
 */
public final class RequestOptions extends BaseRequestOptions<RequestOptions> {

  /** Whether the loaded item may be kept in the cache; applied through flag 1024. */
  public RequestOptions setCacheable(boolean cacheable) {
    memoryCacheable = cacheable;
    flags |= 1024;
    return this;
  }
}
