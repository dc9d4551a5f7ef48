/*
 * Response contract that combines status, header and body access with Closeable and Cancellable.
 * close() is redeclared without IOException, so callers need no catch.
 */
package app.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface HttpResponse<C,T> extends Closeable , Cancellable<C>
{
    int getStatusCode() throws IOException;
    String getBodyString() throws IOException;
    String getHeader( String name );
    InputStream getBodyStream() throws IOException;
    @Override
    void close();
}
