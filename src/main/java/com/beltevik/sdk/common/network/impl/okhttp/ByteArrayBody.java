/*
 * Sends a fixed byte array as a request body; doPostByteArrayBody in OkHttpStack uses it for raw
 * uploads on the upload client.
 */
package com.beltevik.sdk.common.network.impl.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Raw byte array body utility with content type application/octet-stream.
 */
public class ByteArrayBody extends RequestBody {

    private  final byte[] content;

    public ByteArrayBody(byte[] content) {
        this.content = content;
    }

    /**
     * Reporting the exact array length lets OkHttp send a Content-Length header instead of chunked
     * transfer encoding.
     */
    @Override
    public long contentLength() {
        return content.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content);
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }
}
