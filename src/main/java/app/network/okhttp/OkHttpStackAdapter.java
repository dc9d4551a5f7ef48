/*
 * Runs an OkHttpStack on an OkHttpClient supplied from outside. The constructor stores the client
 * in the inherited client field, and create() returns this when that field is non-null instead of
 * deferring to the inherited create().
 */
package app.network.okhttp;

import app.network.HttpStack;
import app.network.OutputStreamSink;

import com.beltevik.sdk.common.network.impl.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

/**
 * Adapter for OkHttpStack
 */
public class OkHttpStackAdapter extends OkHttpStack
{
    public OkHttpStackAdapter( OkHttpClient client )
    {
        this.client = client;
    }

    @Override
    public HttpStack<OkHttpResponse, OutputStreamSink, CallCanceller> create()
    {
        if ( client != null )
        {
            return this;
        }
        else
        {
            return super.create();
        }
    }
}
