/*
 * Adapts an OkHttp Response and its Call to HttpResponse. Header, status and body reads go to
 * response, and cancel and close act on call. Both fields are public and must be non-null before
 * cancel or close is called.
 */
package app.network.okhttp;

import android.text.TextUtils;

import app.network.HttpResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

public class OkHttpResponse implements HttpResponse<Call, Response>, Closeable
{
    public Response response;
    public Call call;
    public String bodyString;

    @Override
    public String getHeader( String name )
    {
        String v = response.header( name );
        if ( v == null )
        {
            return null;
        }
        else
        {
            return v;
        }
    }

    @Override
    public int getStatusCode() throws IOException
    {
        return response.code();
    }

    @Override
    public String getBodyString() throws IOException
    {
        // The body is cached after the first read; an empty body is cached as well and is not read
        // again.
        if ( bodyString != null )
        {
            return bodyString;
        }
        else
        {
            // OkHttp's body can be read only once, so the string is cached for repeated calls.
            bodyString = response.body().string();
            return bodyString;
        }
    }

    @Override
    public InputStream getBodyStream() throws IOException
    {
        // Reads the same one-shot body as getBodyString, so use only one of the two per response.
        return response.body().byteStream();
    }

    @Override
    public void cancel()
    {
        Call activeCall = call;
        if ( !activeCall.isCanceled() )
        {
            activeCall.cancel();
        }
    }

    @Override
    public void close()
    {
        // Cancels before closing the response; cancel() skips a call that is already cancelled.
        cancel();
        response.close();
    }
}
