package com.beltevik.sdk.common.network.impl.okhttp;

import app.network.HttpStack;
import app.network.OutputStreamSink;
import app.network.okhttp.CallCanceller;
import app.network.okhttp.OkHttpResponse;

import okhttp3.OkHttpClient;

public class CustomOkHttpStack extends OkHttpStack {
    public CustomOkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    /**
     * With a supplied client, create keeps it and skips OkHttpStack's own create; only a null client
     * falls through to super.create().
     */
    @Override
    public HttpStack<OkHttpResponse, OutputStreamSink, CallCanceller> create() {
        if (client != null) {
            return this;
        }
        super.create();
        return this;
    }
}
