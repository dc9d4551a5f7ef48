package app.net.request;

import app.net.i_2;
import app.net.l_2;
import com.android.volley.Response;

import f.w.w;

/**
 * Request that delivers the raw response bytes.
 */
public class ByteArrayRequest extends l_2<byte[]> implements n_2.d_2 {
	public Response.Listener<byte[]> listener;
	public n_2.d_2 progressListener;
	
	public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(0, url, errorListener);
		this.listener = listener;
		i = true;
	}

	@Override
	public void a(Object response) {
		listener.a((byte[]) response);		
	}

	@Override
	public n_2<byte[]> a(i_2 response) {
		// The body array is passed on unparsed, together with the value w.a builds from the
		// response.
		byte[] d = response.a;
		final b.b.b.b_2.a cache = w.a(response);
		return new n_2<>(d, cache);
	}

	@Override
	public void a(long numBytes, long totalBytes) {
		if (progressListener != null) {
			progressListener.a(numBytes, totalBytes);
		}
	}

	@Override
	public l_2.b_2 f() { 
		return l_2.b_2.HIGH;
	}
}
