/*
 * Volley GET request whose result is the raw response body as a byte array. The body is cached
 * according to the response headers, and the request is queued at high priority. Progress reports
 * arriving through onProgress are passed on to progressListener when one is set.
 */
package app.net.request;

import app.net.ProgressCallbacks;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Request that delivers the raw response bytes.
 */
public class ByteArrayRequest extends Request<byte[]> implements ProgressCallbacks.ProgressListener {
	public Response.Listener<byte[]> listener;
	public ProgressCallbacks.ProgressListener progressListener;
	
	public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET, url, errorListener);
		this.listener = listener;
		// Marks the response as cacheable; the cache entry that Volley stores is the one built in
		// parseNetworkResponse.
		setShouldCache(true);
	}

	@Override
	public void deliverResponse(byte[] response) {
		listener.onResponse(response);		
	}

	@Override
	public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The body array is passed on unparsed, together with the cache entry built from the
		// response headers.
		final Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);
		return Response.success(response.data, cache);
	}

	@Override
	public void onProgress(long numBytes, long totalBytes) {
		if (progressListener != null) {
			progressListener.onProgress(numBytes, totalBytes);
		}
	}

	@Override
	public Request.Priority getPriority() { 
		// Volley's queue takes pending requests in priority order, so this one runs ahead of
		// normal and low ones.
		return Request.Priority.HIGH;
	}
}
