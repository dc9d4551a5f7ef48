package app.net.request;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Adds nothing to JsonObjectRequest; every argument goes straight to its constructor.
 */
public class JsonRequest extends JsonObjectRequest {

	public JsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);		
	}


}
