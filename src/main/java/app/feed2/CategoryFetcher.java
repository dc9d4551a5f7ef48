/*
 * Deduplicates and caches JSON GET requests under a key chosen by the caller. Each key has a
 * CategoryEntry that holds the last response or error, its time, and the listeners waiting on a
 * request in flight. fetchCategories does one of three things: it adds the caller to the waiting
 * listeners, starts a new Volley request through AppController's queue, or answers at once from a
 * result younger than maxAge.
 */
package app.feed2;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltevik.lansator.AppController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * manages fetching of categories by
 * caching, synchronization and all that
 */
public class CategoryFetcher {

	// map: category key -> cached entry
	public Map<String,CategoryEntry> categories;
	
	public CategoryFetcher() {
		this.categories = new ConcurrentHashMap<String, CategoryFetcher.CategoryEntry>();
	}
	
	public static String getLogTag() {
		return "CategoryFetcher";
	}
	
	/**
	 * One entry per key. listening is true from the start of a request until its response or error
	 * arrives.
	 */
	public static class CategoryEntry {
		public boolean listening = false;
		/**
		 * The value -1 makes the first call for a key always start a request.
		 */
		public long fetchedAt = -1l;
		public JSONObject response = null;
		public VolleyError error = null;
		public int maxAge = 10000; // 10 seconds
		public List<Response.Listener<JSONObject>> responseListeners = Collections.synchronizedList(new ArrayList<Response.Listener<JSONObject>>());
		public List<Response.ErrorListener> errorListeners = Collections.synchronizedList(new ArrayList<Response.ErrorListener>());
	}
	
	/**
	 * synchronized fetch a JSON resource.
	 * this basically makes sure we do not do the request multiple times
	 * and re-use the last fetched value if enough time has not passed
	 * @param listener
	 * @param errorListener
	 */
	public void fetchCategories(final String uniqueCategoryForThisURL, String url, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
		
		AppLog.logInfo(getLogTag(), "fetchCategories fetch: " + uniqueCategoryForThisURL + " url: " + url);
		
		
		// get the entry
		final CategoryEntry entry;
		// A new entry has no response and no error, which also forces a request below.
		if (categories.containsKey(uniqueCategoryForThisURL)) {
			entry = categories.get(uniqueCategoryForThisURL);
		} else {
			entry = new CategoryEntry();
			categories.put(uniqueCategoryForThisURL, entry);
		}
		
		
		if (entry.listening) {
			AppLog.logInfo(getLogTag(), "fetchCategories is just listening");
			
			// just add the listeners
			entry.responseListeners.add(listener);
			entry.errorListeners.add(errorListener);
			
		} else if (entry.fetchedAt < (System.currentTimeMillis() - entry.maxAge) ||
				(entry.response == null && entry.error == null)) {
	
			// Refetches when the result is older than maxAge. Example: fetched at 1000 ms with
			// maxAge 10000, a call at 8000 ms hits the cache (1000 is not below -2000), while a
			// call at 12000 ms refetches (1000 is below 2000).
			AppLog.logInfo(getLogTag(), "fetchCategories new request");
			
			// make a new request
			entry.listening = true;
			entry.responseListeners.add(listener);
			entry.errorListeners.add(errorListener);
			
			final CategoryEntry captured = entry;
			
			// do the actual request
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// listening is cleared, the time is set, and the lists are copied and emptied
					// before any listener runs. A listener that calls fetchCategories again for
					// this key therefore finds a fresh result and is served from the cache.
					captured.listening = false;
					captured.response = response;
					captured.error = null;
					captured.fetchedAt = System.currentTimeMillis();
					
					// call additional listeners
					List<Response.Listener<JSONObject>> list = new ArrayList<Response.Listener<JSONObject>>(captured.responseListeners);
					captured.responseListeners.clear();
					captured.errorListeners.clear();
					for (Response.Listener<JSONObject> l:list) {
						l.onResponse(response);
						
						AppLog.logInfo(getLogTag(), "fetchCategories onResponse:" + l.toString());
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// An error is cached just like a response, so callers within maxAge get this
					// error without a new request.
					captured.listening = false;
					captured.error = error;
					captured.response = null;
					captured.fetchedAt = System.currentTimeMillis();
					
					// call additional listeners
					List<Response.ErrorListener> list = new ArrayList<Response.ErrorListener>(captured.errorListeners);
					captured.errorListeners.clear();
					captured.responseListeners.clear();
					for (Response.ErrorListener l:list) {
						l.onErrorResponse(error);
						
						AppLog.logInfo(getLogTag(), "fetchCategories onErrorResponse:" + l.toString());
					}
				}
			});
		    AppController.instance.addToRequestQueue(request);
			
		} else {
			
			AppLog.logInfo(getLogTag(), "fetchCategories hit the cache");
			
			// fetch from cache, no need for synchronizing stuff
			if (entry.response != null) {
				// A cache hit calls the caller's listener directly, on the calling thread, and
				// does not store it.
				listener.onResponse(entry.response);
			} else {
				errorListener.onErrorResponse(entry.error);
			}
			
		}
		
		
	}
	
}
