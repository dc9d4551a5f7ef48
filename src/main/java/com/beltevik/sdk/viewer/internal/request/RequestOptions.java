package com.beltevik.sdk.viewer.internal.request;

import lib.fyuse.viewer.internal.engine.request.BaseRequestOptions;

/**
 * An extension on {@link BaseRequestOptions}
 */
public final class RequestOptions extends BaseRequestOptions<RequestOptions> { }
