/*
 * Volley string request that turns a GalleryItem into the create form of title, description and
 * public, with categoryPublic true sent as "1" and false as "0". No uid is sent; GalleryManager
 * reads the new one from the reply.
 */
package app.api;

import app.model2.GalleryItem;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class GalleryCreateRequest extends StringRequest {

    public final GalleryItem gallery;

    public GalleryCreateRequest(int method, String url, Response.Listener<String> listener,
                                Response.ErrorListener errorListener, GalleryItem gallery) {
        super(method, url, listener, errorListener);
        this.gallery = gallery;
    }


    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", this.gallery.title);
        String categoryPublic = this.gallery.categoryPublic ? "1" : "0";
        params.put("public", categoryPublic);
        params.put("desc", this.gallery.description);

        return params;
    }
}
