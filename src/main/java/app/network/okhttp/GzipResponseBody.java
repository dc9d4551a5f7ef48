package app.network.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

/**
 * Replays bytes already collected in source; the length and written content come from source, and
 * only contentType() comes from the delegate.
 */
public class GzipResponseBody extends RequestBody
{
    public final RequestBody delegate;
    public final Buffer source;

    public GzipResponseBody(RequestBody delegate, Buffer source)
    {
        this.delegate = delegate;
        this.source = source;
    }

    @Override
    public MediaType contentType()
    {
        return delegate.contentType();
    }

    @Override
    public long contentLength()
    {
        return source.size();
    }

    @Override
    public void writeTo( BufferedSink sink) throws IOException
    {
        sink.write( source.snapshot() );
    }
}
