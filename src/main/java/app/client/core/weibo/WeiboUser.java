package app.client.core.weibo;

/**
 * The Weibo account of a Weibo login: the OAuth result (access token, uid, refresh token) and the
 * profile read from Weibo. The text fields start empty, so callers can test them with isEmpty().
 */
public class WeiboUser {
    public String accessToken;
    public String uid;
    public String refreshToken;
    public String email = "";
    public String username = "";
    public String avatarUrl = "";
    public String description = "";

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
