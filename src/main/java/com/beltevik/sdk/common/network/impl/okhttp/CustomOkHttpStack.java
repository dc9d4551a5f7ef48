package com.beltevik.sdk.common.network.impl.okhttp;

import lib.capture.sdk.common.network.HttpError;
import lib.capture.sdk.common.network.HttpStack;
import lib.capture.sdk.common.transport.http.model.HttpRequest;
import lib.capture.sdk.common.transport.http.model.HttpResponse;

import okhttp3.OkHttpClient;

public class CustomOkHttpStack extends OkHttpStack {
    public CustomOkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    /**
     * With a supplied client, build keeps it and skips OkHttpStack's own build; only a null client
     * falls through to super.build().
     */
    @Override
    public HttpStack<HttpRequest, HttpError, HttpResponse> build() {
        if (client != null) {
            return this;
        }
        super.build();
        return this;
    }
}
