/*
 * Request body for streamPutRequest with long offsets. It declares a length from those offsets and
 * lets the caller's StreamBody write the bytes into OkHttp's sink through an OutputStreamSink.
 */
package com.beltevik.sdk.common.network.impl.okhttp;

import app.network.HttpStack;
import app.network.OutputStreamSink;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Stream Push body writer that writes chunks on the stream.
 */
public class StreamPutBody extends RequestBody {
    private final HttpStack.StreamBody streamBody;
    private final long end;
    private final long start;
    private final long length;

    /**
     * The argument order is length, end, start; OkHttpStack passes numBytes as end and position as
     * start.
     */
    public StreamPutBody(HttpStack.StreamBody streamBody, long length, long end, long start) {
        this.streamBody = streamBody;
        this.length = length;
        this.end = end;
        this.start = start;
    }

    /**
     * min(length, end - start) cast to int, matching the Content-Length header that OkHttpStack
     * sets: length 4096, end 10000 and start 8000 give 2000.
     */
    @Override
    public long contentLength() {
        return (int) Math.min(length, end - start);
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/stream");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        OutputStreamSink stream = new OutputStreamSink(sink.outputStream());
        // A failed write still closes the stream, and a
        // close error is added as suppressed.
        try {
            streamBody.writeTo(stream);
        } catch (Throwable t) {
            try {
                stream.stream.close();
            } catch (Throwable closeError) {
                t.addSuppressed(closeError);
            }
            throw t;
        }
        stream.stream.close();
    }
}
