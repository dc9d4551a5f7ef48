package app.share.upload;

import org.json.JSONException;
import org.json.JSONObject;

/** Answer of the group snapshot session: its uid, under which the extra files are put. */
class GroupSessionCallback extends GroupDoneCallback {
    GroupSessionCallback(UploadTask2 task, String url) {
        super(task, url, "group session: ", 30);
    }

    @Override
    void onSuccess(JSONObject object) throws JSONException {
        if (object.has("uid")) {
            task.sessionUid = object.getString("uid");
        }
    }
}
