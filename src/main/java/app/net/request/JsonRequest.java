package app.net.request;

import com.android.volley.Response;
import b.b.b.u.f_2;

import org.json.JSONObject;

/**
 * Adds nothing to f_2; every argument goes straight to its constructor.
 */
public class JsonRequest extends f_2 {

	public JsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);		
	}


}
