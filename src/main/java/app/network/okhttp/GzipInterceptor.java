/*
 * OkHttp interceptor that gzips the body of a request carrying a "Content-Encoding: gzip" header
 * and passes other requests through unchanged. The compressed bytes are produced once into a
 * Buffer and sent through a GzipResponseBody that replays them.
 */
package app.network.okhttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

public class GzipInterceptor implements Interceptor
{
    @Override
    public Response intercept( Interceptor.Chain chain ) throws IOException
    {
        Request originalRequest = chain.request();

        // only requests declaring a gzip content encoding get their body compressed
        if ( originalRequest.body() == null || !"gzip".equals( originalRequest.header( "Content-Encoding" ) ) )
        {
            return chain.proceed( originalRequest );
        }

        Request.Builder builder = originalRequest.newBuilder();
        builder.method(originalRequest.method(), gzip( originalRequest.body() ) );

        return chain.proceed( builder.build() );
    }

    private RequestBody gzip(RequestBody body) throws IOException
    {
        RequestBody delegate = new GzipRequestBody( body );
        Buffer output = new Buffer();
        delegate.writeTo( output );
        // Compressing ahead of time gives the sent body a fixed contentLength, which
        // GzipRequestBody alone reports as -1.
        return new GzipResponseBody( delegate , output );
    }
}
