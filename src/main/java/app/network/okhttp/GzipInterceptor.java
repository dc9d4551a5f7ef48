package app.network.okhttp;

import java.io.IOException;

import k.c0;
import k.f0;
import k.g0;
import k.v;

public class GzipInterceptor implements v
{
    @Override
    public g0 a( v.a chain ) throws IOException
    {
        c0 originalRequest = ( (k.m0.h.f_2) chain ).f;

        // only requests declaring a gzip content encoding get their body compressed
        if ( originalRequest.d_4 == null || !"gzip".equals( originalRequest.c.a( "Content-Encoding" ) ) )
        {
            return ( (k.m0.h.f_2) chain ).a( originalRequest );
        }

        // Same request with its body swapped for the compressed one; gzip() finishes before the
        // chain proceeds, so its IOException aborts this request.
        c0.a builder = new c0.a( originalRequest );
        builder.a(originalRequest.b_4, gzip( originalRequest.d_4 ) );

        return ( (k.m0.h.f_2) chain ).a( builder.a() );
    }

    /**
     * Runs the compressing body once into output, then wraps delegate and output so later writes
     * replay those bytes.
     */
    private f0 gzip(f0 body) throws IOException
    {
        f0 delegate = new GzipRequestBody( body );
        l.e_2 output = new l.e_2();
        delegate.a( output );
        return new GzipResponseBody( delegate , output );
    }
}
