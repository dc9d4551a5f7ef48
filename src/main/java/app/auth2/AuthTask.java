/*
 * Runs one authentication pass over a shared AppConfig. It logs the SDK version, loads the stored
 * token and copies the key and secret into the session. It then sets a numeric state from whether
 * the token is missing, valid or invalid and from the setup flag.
 */
package app.auth2;

import com.beltevik.sdk.common.LansatorSDK;

import app.util2.StringUtil;
import app.util.AppUtils;

public class AuthTask implements Runnable {

    public final AppConfig session;
    public final String apiKey;
    public final String apiSecret;

    public AuthTask(AppConfig session, String apiKey, String apiSecret) {
        this.session = session;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    @Override
    public void run() {
        AppUtils.logInfo("Auth", StringUtil.newBuilder("Lansator SDK version: ").append(LansatorSDK.b()).toString());

        // Uses the needsSetup value left from before, since the flag is refreshed below.
        if (session.needsSetup) {
            AuthHelper.prepare();
        }

        session.retryCount = 0;
        session.sessionToken = AuthHelper.loadToken();
        session.apiKey = apiKey;
        session.apiSecret = apiSecret;
        session.needsSetup = AuthHelper.needsSetup();

        if (session.sessionToken == null || session.sessionToken.isEmpty()) { //NON-NLS
            session.state = 3;
        } else {
            // A valid token ends the run early with state 11, and initialize runs only while the
            // session is not yet initialized.
            if (session.hasValidToken()) {
                session.state = 11;
                if (session.needsSetup && !session.initialized) {
                    session.initialize();
                }
                return;
            }
            session.state = 2;
        }

        // Reached with state 3 (null or empty token) or 2 (invalid token), which is then replaced
        // by 5 or 4.
        if (session.needsSetup) {
            session.state = 5;
            session.authenticate();
        } else {
            session.state = 4;
        }
    }
}
