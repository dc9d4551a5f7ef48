/*
 * Builds and queues the account requests: logout, sign-up key, notification token, password reset,
 * login, sign-up and session validation. Each static method builds a POST URL. Its key query
 * parameter comes from ApiCrypto.buildSignedQuery, and the method wraps the form fields in a
 * StringRequest and hands it to AppController's request queue. Every call therefore returns at
 * once, and results arrive on the given listeners. Only login parses the reply itself. It turns
 * the reply into a UserProfile or a verify or retry decision passed through AuthCallback, and the
 * AuthMethod subclasses pick the path and field layout that login sends.
 */
package app.api;

import app.feed2.AppLog;
import app.model2.UserProfile;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.beltevik.lansator.AppController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApi {

    /**
     * Receives the outcome of login: onProfile for a positive success, onVerify or onRetry when
     * the reply lacks the token field "a", and onComplete only from the network error listener.
     */
    public interface AuthCallback {
        public void onProfile(UserProfile profile);
        public void onVerify(AuthMethod authMethod, Credentials credentials);
        public void onRetry(AuthMethod authMethod, Credentials credentials);
        public void onComplete();
    }

    /**
     * Carries what login sends. The two-argument constructor suits password login and the
     * three-argument one suits the token-based routes. Fields a constructor does not set stay null
     * until assigned, such as avatar, which login uses as a fallback.
     */
    public static class Credentials implements Serializable {

        public String email;
        public String username;
        public String password;
        public String token;
        public String avatar;
        public String displayName;

        public Credentials(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public Credentials(String email, String username, String token) {
            this.email = email;
            this.username = username;
            this.token = token;
        }
    }

    /**
     * Describes one login route. path is appended after the API version segment of the URL, key
     * names the form field that carries the username, and type selects the field layout in login,
     * where only type 1 sends a password.
     */
    public static class AuthMethod {

        public String path;
        public String key;
        public int type = 0;
    }

    /**
     * Password route. Its empty key is never used, because login skips the key field for type 1
     * and sends "pass" instead of "token".
     */
    public static class EmailAuth extends AuthMethod {

        public EmailAuth() {
            this.path = "auth";
            this.key = "";
            this.type = 1;
        }

    }

    /**
     * Token route whose username goes in the "fbid" field, next to a "token" field.
     */
    public static class FacebookSignup extends AuthMethod {

        public FacebookSignup() {
            this.path = "auth/signup/facebook";
            this.key = "fbid";
            this.type = 3;
        }

    }

    /**
     * Token route whose username goes in the "glid" field, next to a "token" field.
     */
    public static class GoogleSignup extends AuthMethod {
        public GoogleSignup() {
            this.path = "auth/signup/google";
            this.key = "glid";
            this.type = 2;
        }
    }

    /**
     * Replaces each "+" with "%2B" and leaves every other character as it is, so the value a+b
     * becomes a%2Bb. A null argument throws NullPointerException.
     */
    public static String urlEncode(String email) {
        return email.replace("+", "%2B");
    }

    /**
     * The given token is both the access_token parameter and the signing input. The body carries
     * the device id only when AppController reports a non-empty one; otherwise the field is left
     * out rather than sent empty.
     */
    public static void requestLogout(String accessToken, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        String requestPath = "https://www.service.example/api/1.4/auth/logout?access_token=" + accessToken + "&key=";
        String getUrl = requestPath + ApiCrypto.buildSignedQuery(accessToken);

        StringRequest genericRequest = new StringRequest(Request.Method.POST, getUrl, listener, errorListener) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                if (AppController.instance.getAppDeviceId() != null && !AppController.instance.getAppDeviceId().isEmpty()) {
                    params.put("id", AppController.instance.getAppDeviceId());
                }

                return params;
            }
        };

        AppController.instance.addToRequestQueue(genericRequest);
    }

    /**
     * Posts the email to the sign-up key endpoint, signed from the fixed appKey value; no access
     * token is part of the URL.
     */
    public static void requestSignupKey(String email, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {

        String requestPath = "https://www.service.example/api/1.4/auth/signup/key?key=";

        String appKey = "YOUR_APP_KEY";
        String getUrl = requestPath  + ApiCrypto.buildSignedQuery(appKey);

        StringRequest genericRequest = new StringRequest(Request.Method.POST, getUrl, listener, errorListener) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // getParams runs when Volley builds the body, so the email captured by the
                // anonymous class is encoded at send time, not when the request is created.
                String encodedEmail = urlEncode(email);
                params.put("email", encodedEmail);

                return params;
            }
        };

        AppController.instance.addToRequestQueue(genericRequest);
    }

    /**
     * Registers a notification token for this device
     * @param notifToken the notification token to send
     * @param listener callback receiving the server response
     * @param errorListener callback receiving errors
     */
    public static void sendNotifToken(String notifToken, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {

        String requestPath = "https://www.service.example/api/1.4/auth/token/notif?access_token=";
        // Reads the stored access token once at call time; the same value goes into the URL and
        // into the signature.
        String accessToken = AppController.getAccessToken();
        String appKey = ApiCrypto.buildSignedQuery(accessToken);
        String getUrl = requestPath + accessToken + "&key=" + appKey;

        StringRequest genericRequest = new StringRequest(Request.Method.POST, getUrl, listener, errorListener) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("os", "android");
                if (AppController.instance.getAppDeviceId() != null && !AppController.instance.getAppDeviceId().isEmpty()) {
                    params.put("id", AppController.instance.getAppDeviceId());
                }
                params.put("notif", notifToken);
                return params;
            }
        };

        AppController.instance.addToRequestQueue(genericRequest);
    }

    /**
     * Starts a password reset for the email. Apart from the path, it sends the same signed URL and
     * single encoded email field as requestSignupKey.
     */
    public static void forgotPassword(String email, com.android.volley.Response.Listener<String> listener,
                                      com.android.volley.Response.ErrorListener errorListener) {

        String requestPath = "https://www.service.example/api/1.4/auth/forgot?o=0&key=";

        String appKey = "YOUR_APP_KEY";
        String getUrl = requestPath  + ApiCrypto.buildSignedQuery(appKey);

        StringRequest genericRequest = new StringRequest(Request.Method.POST, getUrl, listener, errorListener) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String encodedEmail = urlEncode(email);
                params.put("email", encodedEmail);
                return params;
            }
        };

        AppController.instance.addToRequestQueue(genericRequest);
    }

    /**
     * Builds the URL from authMethod.path, posts the credentials in the layout chosen by
     * authMethod.type, and reports the parsed reply through callback.
     */
    public static void login(final AuthMethod authMethod, final AuthCallback callback, final Credentials credentials) {

        String appendPath = authMethod.path;

        String requestPath = "https://www.service.example/api/1.4/" + appendPath + "?key=";
        String appKey = "YOUR_APP_KEY";
        String getUrl = requestPath + ApiCrypto.buildSignedQuery(appKey);

        StringRequest genericRequest = new StringRequest(Request.Method.POST, getUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // These defaults hold whenever a field is absent. success stays 0, so nothing
                // reaches onProfile unless the reply sets it positive.
                int success = 0;
                String token = "", tokenId = "", thumbnail = "", jid = "", avatar = "";
                JSONObject result = new JSONObject();

                // A reply that is not JSON leaves result as an empty object. The next block then
                // fails at "a", fails again at "success" in the handler and logs, so no callback
                // is called.
                try {
                    result = new JSONObject(response);
                } catch (JSONException e) {
                    AppLog.logException(e);
                }

                try {
                    if (result.has("success")) {
                        success = result.getInt("success");
                    }
                    // "a" is the only field read here without a has check. When it is missing,
                    // control jumps to the handler below, which chooses between verification and
                    // retry.
                    token = result.getString("a");
                    if (result.has("e")) {
                        tokenId = result.getString("e");
                    }
                    if (result.has("f")) {
                        jid = result.getString("f");
                    }
                    if (result.has("m")) {
                        thumbnail = result.getString("m");
                    }
                    // Without "g", the avatar falls back to the one supplied in credentials, which
                    // may be null.
                    if (result.has("g")) {
                        avatar = result.getString("g");
                    } else {
                        avatar = credentials.avatar;
                    }
                } catch (JSONException e) {

                    // error
                    try {
                        // The success value set here also feeds the profile step below. A reply
                        // with a positive success, no "a" and a "k" therefore reaches onRetry or
                        // onVerify and then onProfile with an empty token.
                        success = result.getInt("success");

                        try {
                            if (result.has("msg")) {
                                result.getString("msg");
                            }
                        } catch (JSONException e2) {
                            // message is optional
                        }

                        // A positive "k" calls onVerify, and zero or negative calls onRetry: k = 1
                        // gives onVerify, k = 0 gives onRetry. A missing "k" throws and is only
                        // logged, so neither is called.
                        if (result.getInt("k") > 0) {
                            callback.onVerify(authMethod, credentials);
                        } else {
                            callback.onRetry(authMethod, credentials);
                        }

                    } catch (JSONException e1) {
                        AppLog.logException(e1);
                    }
                }

                // The profile takes avatar only when it is non-null, and otherwise keeps
                // UserProfile's own default.
                if (success > 0) {
                    UserProfile profile = new UserProfile();
                    profile.tokenId = tokenId;
                    // the login answer's "e" is the user name, which the sign-ups give as the username
                    profile.username = tokenId;
                    profile.token = token;
                    profile.thumbnail = thumbnail;
                    profile.jid = jid;
                    if (avatar != null) {
                        profile.avatar = avatar;
                    }
                    callback.onProfile(profile);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors end the flow through onComplete alone; the success
                // listener never calls it.
                callback.onComplete();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // An empty or null email is replaced by the username plus a fixed mail domain, and
                // dummy becomes "1". A given email passes through urlEncode and keeps dummy "0".
                String dummyAccount = "0";
                if (credentials.email == null || credentials.email.isEmpty()) {
                    params.put("email", credentials.username + "@gmail.com");
                    dummyAccount = "1";
                } else {
                    String encodedEmail = urlEncode(credentials.email);
                    params.put("email", encodedEmail);
                }
                params.put("dummy", dummyAccount);

                String authField = "token";
                String authToken = credentials.token;

                // Every type other than 1, including the base default 0, sends the username under
                // authMethod.key and credentials.token under "token". Type 1 sends the password
                // under "pass" and no key field. For example, type 2 with username u gives glid=u
                // plus token.
                if (authMethod.type != 1) {
                    params.put(authMethod.key, credentials.username);
                } else {
                    authField = "pass";
                    authToken = credentials.password;
                }

                params.put(authField, authToken);

                params.put("os", "android");
                if (AppController.instance.getAppDeviceId() != null && !AppController.instance.getAppDeviceId().isEmpty()) {
                    params.put("id", AppController.instance.getAppDeviceId());
                }

                return params;
            }
        };

        AppController.instance.addToRequestQueue(genericRequest);
    }

    /**
     * Sends the full sign-up form. password, name and username go as given while email passes
     * through urlEncode, and key is transformed by ApiCrypto.encryptKey into key2 each time the
     * body is built.
     */
    public static void signup(final String email, final String password, final String username, final String displayName, final String key,
                              com.android.volley.Response.Listener<String> listener,
                              com.android.volley.Response.ErrorListener errorListener) {

        String requestPath = "https://www.service.example/api/1.4/auth/signup?x=tcl&o=0&key=";

        String appKey = "YOUR_APP_KEY";
        String getUrl = requestPath  + ApiCrypto.buildSignedQuery(appKey);

        StringRequest genericRequest = new StringRequest(Request.Method.POST, getUrl, listener, errorListener) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                String encodedEmail = urlEncode(email);
                params.put("email", encodedEmail);
                params.put("password", password);
                params.put("name", displayName);
                params.put("username", username);
                params.put("os", "android");
                if (AppController.instance.getAppDeviceId() != null && !AppController.instance.getAppDeviceId().isEmpty()) {
                    params.put("id", AppController.instance.getAppDeviceId());
                }
                params.put("key2", ApiCrypto.encryptKey(key));

                return params;
            }
        };

        AppController.instance.addToRequestQueue(genericRequest);
    }

    public static void validateSession(String email, String username,
                                       com.android.volley.Response.Listener<String> listener,
                                       com.android.volley.Response.ErrorListener errorListener) {
        // A fresh ApiCrypto.randomToken value is both access_token and signing input, so the
        // stored access token is not read. The email and username go in the body through
        // ValidateRequest.
        String token = ApiCrypto.randomToken();
        String basicValidator = "https://www.service.example/api/1.4/auth/validate?access_token=" + token + "&key=";
        String url = basicValidator + ApiCrypto.buildSignedQuery(token);
        ValidateRequest request = new ValidateRequest(Request.Method.POST, url, listener, errorListener, email, username);
        AppController.instance.addToRequestQueue(request);
    }
}
