/*
 * Volley string request for editing a gallery. It sends the same title, public and description
 * fields as the create form plus the uid that identifies the gallery. Fields are read from the
 * GalleryItem when the body is built, so changes made after queuing are sent.
 */
package app.api;

import app.model2.GalleryItem;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class GalleryEditRequest extends StringRequest {

    public final GalleryItem gallery;

    public GalleryEditRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, GalleryItem gallery) {
        super(method, url, listener, errorListener);
        this.gallery = gallery;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("uid", this.gallery.uid);
        params.put("title", this.gallery.title);

        String categoryPublic = this.gallery.categoryPublic ? "1" : "0";
        params.put("public", categoryPublic);
        params.put("desc", this.gallery.description);

        return params;
    }
}
