/*
 * RequestBody that streams its delegate's bytes through a gzip encoder and keeps the delegate's
 * content type.
 */
package app.network.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class GzipRequestBody extends RequestBody
{
    public final RequestBody delegate;

    public GzipRequestBody( RequestBody delegate )
    {
        this.delegate = delegate;
    }

    @Override
    public MediaType contentType()
    {
        return delegate.contentType();
    }

    @Override
    public long contentLength()
    {
        // -1 means unknown length, because the compressed size is known only after writing.
        return -1L;
    }

    @Override
    public void writeTo( BufferedSink sink ) throws IOException
    {
        GzipSink gzipSink = new GzipSink(sink);
        BufferedSink bufferedSink = Okio.buffer(gzipSink);
        delegate.writeTo(bufferedSink);
        // Closing finishes the gzip stream and writes its trailer. It also closes the sink passed
        // in.
        bufferedSink.close();
    }
}
