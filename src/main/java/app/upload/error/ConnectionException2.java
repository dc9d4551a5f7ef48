/*
 * Builds a LansatorShareException whose message is "Connection exception: " followed by the
 * reason.
 */
package app.upload.error;

import com.beltevik.sdk.share.exception.LansatorShareException;

import app.util2.StringUtil;

public class ConnectionException2 extends LansatorShareException {
    public ConnectionException2(String reason) {
        super(StringUtil.concatStrings("Connection exception: ", reason));
    }
}
