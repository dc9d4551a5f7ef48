/*
 * load reads each field from the preferences under a fixed key, and save writes them all back in
 * one editor committed with apply. Token, token id, avatar and jid come back null when missing;
 * the other strings come back as "".
 */
package app.model2;

import android.content.SharedPreferences;

/**
 * The logged-in user: the access token and the own account's fields, kept in the login
 * preferences so that the login outlives the process.
 */
public class UserProfile {
    public String token;
    public String tokenId;
    public String username;
    public String displayName;
    public String email;
    public String description;
    public String thumbnail;
    public String avatar;
    public String jid;
    /**
     * Neither load nor save touches postCount, so a loaded profile always has 0 here.
     */
    public int postCount;

    public static UserProfile load(SharedPreferences prefs) {
        UserProfile profile = new UserProfile();
        // A null default keeps a missing token apart from an empty one.
        profile.token = prefs.getString("tokenKey", null);
        profile.tokenId = prefs.getString("tokenIdKey", null);
        profile.username = prefs.getString("usernameKey", "");
        profile.displayName = prefs.getString("NameKey", "");
        profile.email = prefs.getString("emailKey", "");
        profile.description = prefs.getString("descriptionKey", "");
        profile.thumbnail = prefs.getString("thumbnailKey", "");
        profile.avatar = prefs.getString("avatarKey", null);
        profile.jid = prefs.getString("jidKey", null);
        return profile;
    }

    public void save(SharedPreferences prefs) {
        // A null field clears its key, because putString with null acts as remove, so the next
        // load gets the default again. apply updates memory at once and writes to disk in the
        // background.
        prefs.edit()
                .putString("tokenKey", token)
                .putString("tokenIdKey", tokenId)
                .putString("usernameKey", username)
                .putString("NameKey", displayName)
                .putString("emailKey", email)
                .putString("descriptionKey", description)
                .putString("thumbnailKey", thumbnail)
                .putString("avatarKey", avatar)
                .putString("jidKey", jid)
                .apply();
    }
}
