/*
 * Declares an abstract share builder: its configuration methods return a LansatorShare for
 * chaining, setUri may throw BaseException, upload may throw AuthException, and @Keep holds
 * makePrivate and withAddress through code shrinking.
 */
package com.beltevik.sdk.share;

import android.net.Uri;

import androidx.annotation.Keep;

import app.engine.core.auth.AuthException;
import app.auth2.BaseException;
import sdk.share.ShareCallback;

public abstract class LansatorShare {
    /**
     * Shares the lansator as non-public.
     */
    @Keep
    public abstract LansatorShare makePrivate();

    @Keep
    public abstract LansatorShare withAddress(String address);

    public abstract LansatorShare setUri(Uri lansatorUri) throws BaseException;

    public abstract LansatorShare setListener(ShareCallback listener);

    public abstract LansatorShare setLabel(String label);

    public abstract LansatorShare makeUnlisted();

    public abstract void upload() throws AuthException;
}
