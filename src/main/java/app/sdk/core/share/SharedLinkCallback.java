package app.sdk.core.share;

import app.upload.Callback;

/** A share callback that also receives the link (session uid) of a group upload. */
public interface SharedLinkCallback extends Callback {
    void onLink(String sessionUid);
}
