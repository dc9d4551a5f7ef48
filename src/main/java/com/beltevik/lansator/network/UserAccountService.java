/*
 * Builds URLs for the auth endpoints and queues Volley requests on the app controller's shared
 * request queue, so results arrive only through the listeners passed in. Each URL carries a key
 * from AuthUtils.generateKey. For calls made before login that key comes from a fixed app string,
 * and for session calls it comes from the access token. Login takes its endpoint from an
 * AuthMethod subclass and hands its AuthListener to LoginResponseListener and LoginErrorListener.
 */
package com.beltevik.lansator.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.beltevik.app.data.User;
import com.beltevik.app.requests.AuthUtils;
import com.beltevik.app.requests.ForgotPasswordRequest;
import com.beltevik.app.requests.LoginErrorListener;
import com.beltevik.app.requests.LoginRequest;
import com.beltevik.app.requests.LoginResponseListener;
import com.beltevik.app.requests.LogoutRequest;
import com.beltevik.app.requests.NotificationTokenRequest;
import com.beltevik.app.requests.SignupKeyRequest;
import com.beltevik.app.requests.SignupRequest;
import com.beltevik.app.requests.ValidateSessionRequest;

import com.beltevik.lansator.AppController;

import java.io.Serializable;

public class UserAccountService {
    private static final String TAG = UserAccountService.class.getSimpleName();

    /**
     * Replaces plus signs with %2B so query decoding does not turn them into spaces; all other
     * characters are left as they are, and a null value throws.
     */
    public static String encodePlus(String value) {
        return value.replace("+", "%2B");
    }

    public static void logout(String token, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The token is concatenated as given into access_token and is also the input to
        // generateKey.
        String url = "https://www.service.example/api/1.4/auth/logout?access_token=" + token + "&key=" + AuthUtils.generateKey(token);

        LogoutRequest request = new LogoutRequest(Request.Method.POST, url, listener, errorListener);
        AppController.instance.addToRequestQueue(request);
    }

    /**
     * Carries a login identity; one constructor fills userId and password, the other userId, email
     * and token, and the remaining fields stay null.
     */
    public static class LoginServiceUser implements Serializable{
        public String userId;
        public String email;
        public String photoUrl;
        public String displayName;
        public String token;
        public String password;

        public LoginServiceUser(String userId, String password) {
            this.userId = userId;
            this.password = password;
        }

        public LoginServiceUser(String userId, String email, String token) {
            this.userId = userId;
            this.email = email;
            this.token = token;
        }
    }

    /**
     * Describes a login route: the endpoint path appended after api/1.4/, the id key name and a
     * login type that is 0 unless a subclass sets 1, 2 or 3.
     */
    public static class AuthMethod {
        public String endpoint;
        public String idKey;
        public int loginType = 0;
    }

    public static class EmailAuthMethod extends AuthMethod{
        public EmailAuthMethod() {
            endpoint = "auth";
            // The email route has an empty id key, unlike the Google and Facebook routes.
            idKey = "";
            loginType = 1;
        }
    }

    public static class GoogleAuthMethod extends AuthMethod{
        public GoogleAuthMethod() {
            endpoint = "auth/signup/google";
            idKey = "glid";
            loginType = 2;
        }
    }

    public static class FacebookAuthMethod extends AuthMethod{
        public FacebookAuthMethod() {
            endpoint = "auth/signup/facebook";
            idKey = "fbid";
            loginType = 3;
        }
    }

    public interface AuthListener {
        void onUserLoaded(User user);
        void onLoginSuccess(AuthMethod method, LoginServiceUser userId);
        void onLoginFailure(AuthMethod method, LoginServiceUser userId);
        void onCancel();
    }

    public static void requestSignupKey(String email, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // This is a pre-login call, so the key comes from the fixed app string, and the email goes
        // to SignupKeyRequest instead of the URL.
        String url = "https://www.service.example/api/1.4/auth/signup/key?key=" + AuthUtils.generateKey("APP_ID_PLACEHOLDER");

        SignupKeyRequest request = new SignupKeyRequest(Request.Method.POST, url, listener, errorListener, email);
        AppController.instance.addToRequestQueue(request);
    }

    public static void registerNotificationToken(String token, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The URL and key come from the stored access token, while the token argument is the
        // notification token handed to the request.
        String uid = AuthUtils.getAccessToken();
        String url = "https://www.service.example/api/1.4/auth/token/notif?access_token=" + uid + "&key=" + AuthUtils.generateKey(uid);
        NotificationTokenRequest request = new NotificationTokenRequest(Request.Method.POST, url, listener, errorListener, token);
        AppController.instance.addToRequestQueue(request);
    }

    public static void requestPasswordReset(String email, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = "https://www.service.example/api/1.4/auth/forgot?o=0&key=" + AuthUtils.generateKey("APP_ID_PLACEHOLDER");
        ForgotPasswordRequest request = new ForgotPasswordRequest(Request.Method.POST, url, listener, errorListener, email);
        AppController.instance.addToRequestQueue(request);
    }

    public static void login(AuthMethod method, AuthListener listener, LoginServiceUser user) {
        // For example, EmailAuthMethod gives .../api/1.4/auth?key=..., and GoogleAuthMethod gives
        // .../api/1.4/auth/signup/google?key=....
        String endpoint = method.endpoint;
        String url = "https://www.service.example/api/1.4/" + endpoint + "?key=" + AuthUtils.generateKey("APP_ID_PLACEHOLDER");

        // The same user and method reach both the request and the response listener, so a success
        // can be reported with them.
        LoginRequest request = new LoginRequest(Request.Method.POST,
                url, new LoginResponseListener(user, listener, method), new LoginErrorListener(listener), user, method);
        AppController.instance.addToRequestQueue(request);
    }

    public static void signUp(String email, String firstName, String lastName, String password,
                              String country, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        String url = "https://www.service.example/api/1.4/auth/signup?x=tcl&o=0&key=" + AuthUtils.generateKey("APP_ID_PLACEHOLDER");
        // Arguments go in the order email, firstName, password, lastName, country, which differs
        // from this method's parameter order and must match SignupRequest's constructor.
        SignupRequest request = new SignupRequest(Request.Method.POST,
                url, listener, errorListener, email, firstName, password, lastName, country);
        AppController.instance.addToRequestQueue(request);
    }

    public static void validateSession(String token, String appKey, Response.Listener listener, Response.ErrorListener errorListener) {
        // The URL uses the stored access token, not the token parameter; that parameter and appKey
        // are passed to the request.
        String uid = AuthUtils.getAccessToken();
        String url = "https://www.service.example/api/1.4/auth/validate?access_token=" + uid + "&key=" + AuthUtils.generateKey(uid);

        ValidateSessionRequest request = new ValidateSessionRequest(Request.Method.POST, url, listener, errorListener, token, appKey);
        AppController.instance.addToRequestQueue(request);
    }
}
