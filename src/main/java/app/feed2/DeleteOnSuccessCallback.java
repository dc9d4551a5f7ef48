/*
 * Deletes a local file once an upload reports success: onResult parses the server reply as JSON
 * and removes the file at filePath when its "success" value is above zero, while progress and
 * cancel events are ignored.
 */
package app.feed2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.share.Expandable;

public final class DeleteOnSuccessCallback implements Expandable {
    public final String filePath;

    public DeleteOnSuccessCallback(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void onProgress(long progress, long max) {
    }

    @Override
    public void onCancelled(boolean cancelled) {
    }

    @Override
    public void onResult(String result) {
        if (result != null) {
            try {
                JSONObject response = new JSONObject(result);

                // A reply that is not JSON, or one that has no "success" key, throws
                // JSONException, which is swallowed, so the file stays.
                if (response.getInt("success") > 0) {
                    File file = new File(filePath);

                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (JSONException e) {

            }
        }
    }
}
