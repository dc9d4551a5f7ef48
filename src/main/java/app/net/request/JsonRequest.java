package app.net.request;

import app.net.n_2;
import b.b.b.u.f_2;

import org.json.JSONObject;

/**
 * Adds nothing to f_2; every argument goes straight to its constructor.
 */
public class JsonRequest extends f_2 {

	public JsonRequest(int method, String url, JSONObject jsonRequest, n_2.c<JSONObject> listener,
			n_2.b_2 errorListener) {
		super(method, url, jsonRequest, listener, errorListener);		
	}


}
