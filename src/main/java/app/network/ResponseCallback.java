/*
 * Callback pair: onResponse receives the response and may throw IOException, and onFailure
 * receives an IOException error.
 */
package app.network;

import java.io.IOException;

public interface ResponseCallback<T extends HttpResponse>
{
    void onResponse( T response ) throws IOException;
    void onFailure( IOException error );
}
