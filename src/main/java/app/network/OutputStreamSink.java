/*
 * StreamSink over an OutputStream. write() forwards the bytes and flushes immediately, so each
 * chunk is pushed out before the call returns. close() closes the wrapped stream.
 */
package app.network;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamSink implements HttpStack.StreamSink, AutoCloseable
{
    public OutputStream stream;

    public OutputStreamSink( OutputStream stream )
    {
        this.stream = stream;
    }

    @Override
    public void close() throws IOException
    {
        stream.close();
    }

    public void write( byte[] data , int offset , int length ) throws IOException
    {
        stream.write( data, offset,  length );
        stream.flush();
    }
}
