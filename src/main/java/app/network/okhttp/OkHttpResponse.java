package app.network.okhttp;

import android.text.TextUtils;

import app.network.HttpResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import k.b0;
import k.g0;

public class OkHttpResponse implements HttpResponse<k.e_2, g0>, Closeable
{
    public g0 response;
    public k.e_2 call;
    public String bodyString;

    @Override
    public String getHeader( String name )
    {
        String v = response.f.a( name );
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
        return response.c;
    }

    @Override
    public String getBodyString() throws IOException
    {
        // The body is cached after the first read; an empty body counts as not cached and is read
        // again on each call.
        if ( !TextUtils.isEmpty( bodyString ) )
        {
            return bodyString;
        }
        else
        {
            bodyString = response.g.s();
            return bodyString;
        }
    }

    @Override
    public InputStream getBodyStream() throws IOException
    {
        // The stream is returned directly and, unlike getBodyString, is not cached.
        return response.g.a();
    }

    @Override
    public void cancel()
    {
        b0 activeCall = (b0) call;
        if ( !activeCall.d() )
        {
            activeCall.a();
        }
    }

    @Override
    public void close()
    {
        // The call is cancelled before the response is closed, so call must be set for close to
        // work.
        cancel();
        response.close();
    }
}
