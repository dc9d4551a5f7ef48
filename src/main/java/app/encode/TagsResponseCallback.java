/*
 * Completes a TagsJob fetched over HTTP. The failure and response paths both clear the job's
 * request and mark it finished, then pass a parsed tag set or null to the job's callback.
 */
package app.encode;

import app.network.HttpResponse;
import app.network.ResponseCallback;
import app.tag2d.Tag2DParser;
import app.tag2d.Tag2DTrackerSet;
import app.util.AppUtils;

import java.io.IOException;

public class TagsResponseCallback implements ResponseCallback<HttpResponse> {
    public final TagsJob job;

    public TagsResponseCallback(TagsJob job) {
        this.job = job;
    }

    @Override
    public void onFailure(IOException e) {
        this.job.request = null;
        this.job.finish();
        this.job.callback.onTagsLoaded(null);
    }

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        this.job.request = null;

        Tag2DTrackerSet tracker = null;
        try {
            String res = response.getBodyString();
            // Only a body starting with '[' or '{' is parsed; anything else, such as an empty
            // body, is logged and yields null.
            if (res.startsWith("[") || res.startsWith("{")) {
                tracker = Tag2DParser.parse(res);
            } else {
                AppUtils.logDebug("TagsJob", "No tags available");
            }
        } catch (Exception e) {
            // Any read or parse failure is logged and leaves tracker null instead of propagating,
            // so finish and the callback still run.
            AppUtils.logDebug("TagsJob", "Failed to load tags.json", e);
        }

        this.job.finish();
        this.job.callback.onTagsLoaded(tracker);
    }
}
