/*
 * Contract for an HTTP client backend. NetworkManager calls create() and then postCreate() on it.
 * Blocking calls return a response of type T, while the callback variants return a cancel handle
 * of type C. streamPutRequest writes its body through a StreamBody into a sink of type O.
 * StreamSink declares no methods, so implementations such as OutputStreamSink supply their own
 * write method.
 */
package app.network;

import java.io.IOException;
import java.util.Map;

public interface HttpStack<T extends HttpResponse, O extends HttpStack.StreamSink , C extends Cancellable>
{
    HttpStack<T, O, C> create();
    HttpStack<T, O, C> postCreate();

    T doGetRequest( String url , Map<String, String> headers ) throws IOException;
    C doGetRequest( String url , Map<String, String> headers , ResponseCallback<T> callback );

    T doPostRequest(
        String url,
        Map<String, String> headers,
        String body,
        String contentType
    ) throws IOException;

    T doPostByteArrayBody(
        String url,
        byte [] body
    ) throws IOException;

    C doPostRequest(
        String url,
        Map<String, String> headers,
        Map<String, String> params,
        ResponseCallback<T> callback
    );

    T streamPutRequest(
        String url,
        Map<String, String> headers,
        StreamBody<O> body,
        long fileSize,
        long bytesSent,
        long chunkSize
    ) throws IOException;

    interface StreamBody<O extends StreamSink>
    {
        void writeTo( O sink ) throws IOException;
    }

    interface StreamSink
    {

    }
}
