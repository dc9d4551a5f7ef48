/*
 * Handles the Graph API reply that carries the user's profile picture. It reads picture.data.url
 * and picture.data.is_silhouette. With justSaveIntoString set, both values are stored on
 * LoginActivity. Otherwise the URL is loaded into profileFrontImage and marked for upload, but
 * only when that view exists and the picture is not a default silhouette.
 */
package com.beltevik.lansator.login;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.beltevik.lansator.DLog;

import org.json.JSONObject;

class LoginActivity$16 implements GraphRequest.Callback {
    final LoginActivity loginActivity;
    final boolean justSaveIntoString;

    LoginActivity$16(LoginActivity loginActivity, boolean justSaveIntoString) {
        this.loginActivity = loginActivity;
        this.justSaveIntoString = justSaveIntoString;
    }

    @Override // com.facebook.GraphRequest.Callback
    public void onCompleted(GraphResponse response) {
        if (response != null) {
            try {
                // Any exception is only logged and leaves the activity's fields unchanged; this
                // covers a null JSON object or a missing url or is_silhouette key.
                JSONObject data = response.getJSONObject();
                if (data.has("picture")) {
                    String profilePicUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");
                    boolean profilePictureIsSilhouette = data.getJSONObject("picture").getJSONObject("data").getBoolean("is_silhouette");
                    if (this.justSaveIntoString) {
                        this.loginActivity.fbProfilePictureUrl = profilePicUrl;
                        this.loginActivity.isProfilePictureSilhouette = profilePictureIsSilhouette;
                    } else if (this.loginActivity.profileFrontImage != null && !profilePictureIsSilhouette) {
                        this.loginActivity.profileFrontImage.setSaveImageToBeUploaded(true);
                        this.loginActivity.profileFrontImage.setImageUrl(profilePicUrl);
                    }
                }
            } catch (Exception e) {
                DLog.printErrorWithStackTrace(e);
            }
        }
    }
}
