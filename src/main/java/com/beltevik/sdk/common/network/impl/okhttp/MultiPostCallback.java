/*
 * Bridges OkHttp's Callback to the app's ResponseCallback for the Holder-array multipart POST in
 * OkHttpStack; it runs on an OkHttp dispatcher thread, and IOExceptions pass straight through to
 * onFailure.
 */
package com.beltevik.sdk.common.network.impl.okhttp;

import app.network.ResponseCallback;
import app.network.okhttp.OkHttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MultiPostCallback implements Callback {
    private final ResponseCallback callback;

    public MultiPostCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The Response is handed over open, together with its Call, so closing it is up to the
        // receiver.
        OkHttpResponse okResponse = new OkHttpResponse();
        okResponse.response = response;
        okResponse.call = call;
        callback.onResponse(okResponse);
    }
}
