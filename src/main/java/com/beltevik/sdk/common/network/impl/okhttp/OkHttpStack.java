/*
 * Implements the app's HttpStack on OkHttp with two clients: client for ordinary GET, HEAD and
 * POST calls, and uploadClient for byte-array and streamed uploads. create must run first to build
 * the base client; postCreate then derives both clients from it, adds a GzipInterceptor and the
 * URL-rewriting interceptor, and gives each client its own connection pool. Each request method
 * builds an okhttp3 Request from a URL, an optional header map and a body. It then either runs the
 * call synchronously and returns the response paired with its Call, or enqueues it with a per-kind
 * callback adapter and returns a CallCanceller.
 */
package com.beltevik.sdk.common.network.impl.okhttp;

import androidx.annotation.Keep;

import app.network.Holder;
import app.network.HttpStack;
import app.network.OutputStreamSink;
import app.network.Placeholder;
import app.network.ResponseCallback;
import app.network.okhttp.CallCanceller;
import app.network.okhttp.GzipInterceptor;
import app.network.okhttp.OkHttpResponse;

import com.beltevik.lansator.AppController;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.ByteString;

/**
 * Serializable, but both clients are transient: after deserialization they are null until create
 * and postCreate run again, while the cached hasChucker answer is kept.
 */
@Keep
public class OkHttpStack implements HttpStack<OkHttpResponse, OutputStreamSink, CallCanceller>, Serializable {
    public transient OkHttpClient client;
    public transient OkHttpClient uploadClient;
    /**
     * Null means not yet checked; hasChuckerInterceptor fills it in once and reuses it afterwards.
     */
    public Boolean hasChucker;

    /**
     * Builds a GET with no body. A null header map becomes empty, and Headers.of throws on a null
     * name or value.
     */
    private Request createGetRequest(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        if (headers == null)
            headers = Collections.emptyMap();
        builder.headers(Headers.of(headers));
        builder.method("GET", null);
        return builder.build();
    }

    /**
     * Decided once per stack. The first call scans the given client's interceptors for one whose
     * toString contains the Chucker class name, as the default Object.toString would. Later calls
     * return the cached answer, whichever client they pass.
     */
    private boolean hasChuckerInterceptor(OkHttpClient client) {
        if (hasChucker == null) {
            hasChucker = false;
            for (Interceptor interceptor : Collections.synchronizedList(client.interceptors())) {
                if (interceptor != null && interceptor.toString().contains("ChuckerInterceptor")) {
                    hasChucker = true;
                    break;
                }
            }
        }
        return hasChucker;
    }

    /**
     * Must run before postCreate, which builds on this client. The base client's sockets go
     * through TaggedSocketFactory, with 30-second connect, read and write timeouts; both derived
     * clients later replace the default pool it gets.
     */
    @Override
    public HttpStack<OkHttpResponse, OutputStreamSink, CallCanceller> create() {
        TaggedSocketFactory socketFactory = new TaggedSocketFactory(SocketFactory.getDefault());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.socketFactory(socketFactory);
        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
        client = builder.build();
        return this;
    }

    /**
     * Run once, after create. Both clients start from the same builder, so they share the
     * interceptors and any configureBuilder changes; they then differ in pool, timeouts, protocols
     * and retry. A second call would start from the rebuilt client and add both interceptors
     * again.
     */
    @Override
    public HttpStack<OkHttpResponse, OutputStreamSink, CallCanceller> postCreate() {
        // The pools keep at most 6 and 24 idle connections, each alive for 30 seconds; separate
        // pools keep upload connections apart from ordinary calls.
        final ConnectionPool connectionSharedPool = new ConnectionPool(6, 30000L, TimeUnit.MILLISECONDS);
        final ConnectionPool uploadConnectionPool = new ConnectionPool(24, 30000L, TimeUnit.MILLISECONDS);
        OkHttpClient.Builder builder = client.newBuilder();
        // Sends a ping every 30 seconds on HTTP/2 and web socket connections; the upload client
        // inherits this setting.
        builder.pingInterval(30000L, TimeUnit.MILLISECONDS);
        // Application interceptors run in the order they are added, so GzipInterceptor sees each
        // request before the URL rewrite below.
        builder.addInterceptor(new GzipInterceptor());
        // Every URL either client sends goes through AppController.apiUrl (placeholder hosts to
        // the configured server).
        builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(AppController.apiUrl(chain.request().url().toString())).build()));
        // Subclass hook, placed before the split so its changes reach both clients.
        configureBuilder(builder);

        // Snapshot taken before the shared pool is set, so the upload builder starts with the
        // create client's pool and replaces it below.
        OkHttpClient baseClient = builder.build();
        OkHttpClient.Builder upbuilder = baseClient.newBuilder();

        builder.connectionPool(connectionSharedPool);
        // Replaces the create client; getClient returns this one from now on.
        client = builder.build();

        upbuilder.connectionPool(uploadConnectionPool);
        // Uploads get 300-second (5-minute) timeouts instead of 30 seconds.
        upbuilder.connectTimeout(300000L, TimeUnit.MILLISECONDS);
        upbuilder.readTimeout(300000L, TimeUnit.MILLISECONDS);
        upbuilder.writeTimeout(300000L, TimeUnit.MILLISECONDS);
        // Uploads are limited to HTTP/1.1.
        List<Protocol> protocols = Collections.singletonList(Protocol.HTTP_1_1);
        List<Protocol> protocolList = new ArrayList<>(protocols);
        // With the single HTTP/1.1 entry none of these checks throws, and removing SPDY_3 leaves
        // the list as it is.
        if (!protocolList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && !protocolList.contains(Protocol.HTTP_1_1)) {
            throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocolList);
        }
        if (protocolList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && protocolList.size() > 1) {
            throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: "
                    + protocolList);
        }
        if (protocolList.contains(Protocol.HTTP_1_0)) {
            throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocolList);
        }
        if (protocolList.contains(null)) {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocolList.remove(Protocol.SPDY_3);
        upbuilder.protocols(protocolList);
        // With retries off, a failed upload connection reaches the caller as an IOException
        // instead of being attempted again.
        upbuilder.retryOnConnectionFailure(false);
        uploadClient = upbuilder.build();
        return this;
    }

    /**
     * Empty by default; subclasses may override it to add interceptors or settings, and postCreate
     * calls it before the two clients are built.
     */
    public void configureBuilder(OkHttpClient.Builder builder) {}

    private Request createPostRequest(String url, Map<String, String> headers, String content,
                                      String contentType) throws IOException {
        // A null content type becomes UTF-8 plain text, and the string is encoded in the charset
        // of the media type.
        RequestBody body = RequestBody.create(MediaType.parse(contentType == null ? "text/plain; charset=utf-8" : contentType), content);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        builder.headers(Headers.of(headers));
        // Set after the caller's headers, so it replaces any Content-Encoding they gave.
        builder.header("Content-Encoding", "gzip");
        builder.method("POST", body);
        return builder.build();
    }

    private Request createMultiPostRequest(String url, Map<String, String> headers, Holder[] holders) throws IOException {
        // A fresh random UUID serves as the multipart boundary for each request.
        String boundary = UUID.randomUUID().toString();
        MediaType defaultType = MultipartBody.MIXED;
        List<MultipartBody.Part> bodies = new ArrayList<>();
        ByteString bound = ByteString.encodeUtf8(boundary);
        for (Holder holder : holders) {
            if (holder != null) {
                // Any non-null holder ends the request build with a NullPointerException.
                throw null;
            }
        }
        MediaType type = MultipartBody.FORM;
        if (type == null) {
            throw new NullPointerException("type == null");
        } else if (!type.type().equals("multipart")) {
            throw new IllegalArgumentException("multipart != " + type);
        } else {
            MultipartBody.Builder body = new MultipartBody.Builder(bound.utf8()).setType(type);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            if (headers == null) {
                headers = Collections.emptyMap();
            }
            builder.headers(Headers.of(headers));
            // Set after the caller's headers, so these two replace any caller values with the same
            // names.
            builder.header("Connection", "Keep-Alive");
            builder.header("Content-Encoding", "multipart/form-data");
            if (bodies.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            builder.method("POST", body.build());
            return builder.build();
        }
    }

    /**
     * Blocks the calling thread until the response arrives. The response comes back open, paired
     * with its Call, and transport failures surface as IOException.
     */
    @Override
    public OkHttpResponse doGetRequest(String url, Map<String, String> headers) throws IOException {
        Call call = client.newCall(createGetRequest(url, headers));
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    /**
     * Enqueues the GET on OkHttp's dispatcher and returns a CallCanceller for it. An IOException
     * while building the request goes to callback.onFailure and null is returned, so callers must
     * allow a null canceller. An invalid URL string makes Request.Builder.url throw
     * IllegalArgumentException, which is not caught here.
     */
    @Override
    public CallCanceller doGetRequest(String url, Map<String, String> headers, ResponseCallback<OkHttpResponse> callback) {
        try {
            Call call = client.newCall(createGetRequest(url, headers));
            call.enqueue(new GetCallback(callback));
            return new CallCanceller(call);
        } catch (IOException e) {
            callback.onFailure(e);
        }
        return null;
    }

    /**
     * Same synchronous pattern as doGetRequest, with the string body built by createPostRequest.
     */
    @Override
    public OkHttpResponse doPostRequest(String url, Map<String, String> headers, String content,
                                        String contentType) throws IOException {
        Call call = client.newCall(createPostRequest(url, headers, content, contentType));
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    /**
     * Asynchronous string POST; as with GET, an IOException while building the request is reported
     * through the callback and null is returned.
     */
    public CallCanceller doPostRequest(String url, Map<String, String> headers, String content,
                                       String contentType, ResponseCallback<OkHttpResponse> callback) {
        try {
            Call call = client.newCall(createPostRequest(url, headers, content, contentType));
            call.enqueue(new PostCallback(callback));
            return new CallCanceller(call);
        } catch (IOException e) {
            callback.onFailure(e);
        }
        return null;
    }

    /**
     * Sends the bytes on uploadClient, so the call gets the long timeouts, HTTP/1.1 and no retry.
     * No caller headers are added, and the content type comes from ByteArrayBody.
     */
    @Override
    public OkHttpResponse doPostByteArrayBody(String url, byte[] body) throws IOException {
        ByteArrayBody byteArrayBody = new ByteArrayBody(body);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method("POST", byteArrayBody);
        Request request = builder.build();
        Call call = uploadClient.newCall(request);
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    /**
     * Streams a range to uploadClient with PUT. Content-Length is min(length, numBytes - position)
     * cast to int, the same figure StreamPutBody reports: numBytes 10000, position 8000 and length
     * 4096 give min(4096, 2000) = 2000.
     */
    @Override
    public OkHttpResponse streamPutRequest(String url, Map<String, String> headers,
                                           HttpStack.StreamBody<OutputStreamSink> body,
                                           long numBytes, long position, long length) throws IOException {
        StreamPutBody postBody = new StreamPutBody(body, length, numBytes, position);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method("PUT", postBody);
        // A header map is applied only when one is given, and it replaces the whole header set.
        // The headers set below then replace any entries with the same names.
        if (headers != null) {
            builder.headers(Headers.of(headers));
        }
        if (hasChuckerInterceptor(uploadClient)) {
            builder.header("Content-Encoding", "ignore");
        }
        builder.header("Content-Length", String.valueOf((int) Math.min(length, numBytes - position)));
        builder.header("Connection", "Keep-Alive");
        Request request = builder.build();
        Call call = uploadClient.newCall(request);
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    /**
     * POST form of streamPutRequest with int offsets. Content-Length follows the same rule, and
     * unlike the PUT, a null header map is replaced by an empty one.
     */
    public OkHttpResponse streamPostRequest(String url, Map<String, String> headers,
                                            HttpStack.StreamBody<OutputStreamSink> body,
                                            int numBytes, int position, long length) throws IOException {
        StreamPostBody postBody = new StreamPostBody(body, length, numBytes, position);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        builder.headers(Headers.of(headers));
        builder.header("Content-Length", String.valueOf((int) Math.min(length, numBytes - position)));
        builder.header("Connection", "Keep-Alive");
        builder.method("POST", postBody);

        if (hasChuckerInterceptor(uploadClient)) {
            builder.header("Content-Encoding", "ignore");
        }

        Request request = builder.build();
        Call call = uploadClient.newCall(request);
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    /**
     * Synchronous URL-encoded form POST on the main client.
     */
    public OkHttpResponse doPostRequest(String url, Map<String, String> headers, Map<String, String> values) throws IOException {
        Call call = client.newCall(createPostRequest(url, headers, values));
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    public OkHttpResponse doMultiPostRequest(String url, Map<String, String> headers, Holder[] body) throws IOException {
        Call call = client.newCall(createMultiPostRequest(url, headers, body));
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    /**
     * Asynchronous form POST; an IOException while building the request goes to the callback and
     * null is returned.
     */
    @Override
    public CallCanceller doPostRequest(String url, Map<String, String> headers, Map<String, String> values, ResponseCallback<OkHttpResponse> callback) {
        try {
            Call call = client.newCall(createPostRequest(url, headers, values));
            call.enqueue(new FormPostCallback(callback));
            return new CallCanceller(call);
        } catch (IOException e) {
            callback.onFailure(e);
        }
        return null;
    }

    public CallCanceller doMultiPostRequest(String url, Map<String, String> headers, Holder[] body, ResponseCallback<OkHttpResponse> callback) {
        try {
            Call call = client.newCall(createMultiPostRequest(url, headers, body));
            call.enqueue(new MultiPostCallback(callback));
            return new CallCanceller(call);
        } catch (IOException e) {
            callback.onFailure(e);
        }
        return null;
    }

    public OkHttpResponse doPostRequest(String url, Map<String, String> headers, Placeholder[] body) throws IOException {
        Call call = client.newCall(createPostRequest(url, headers, body));
        OkHttpResponse response = new OkHttpResponse();
        response.response = call.execute();
        response.call = call;
        return response;
    }

    /**
     * Placeholder-array POST enqueued with MultipartPostCallback; failures are handled as in the
     * other asynchronous methods.
     */
    public CallCanceller doPostRequest(String url, Map<String, String> headers, Placeholder[] body, ResponseCallback<OkHttpResponse> callback) {
        try {
            Call call = client.newCall(createPostRequest(url, headers, body));
            call.enqueue(new MultipartPostCallback(callback));
            return new CallCanceller(call);
        } catch (IOException e) {
            callback.onFailure(e);
        }
        return null;
    }

    /**
     * Builds the request inline with no try, so it never returns null; a failure while building
     * the request is thrown to the caller instead of going to the callback.
     */
    public CallCanceller doHeadRequest(String url, Map<String, String> headers, ResponseCallback<OkHttpResponse> callback) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        builder.headers(Headers.of(headers));
        builder.method("HEAD", null);
        Call call = client.newCall(builder.build());
        call.enqueue(new HeadCallback(callback));
        return new CallCanceller(call);
    }

    private Request createPostRequest(String url, Map<String, String> headers, Placeholder[] body) throws IOException {
        // Random UUID boundary, as in createMultiPostRequest; a null array fails at body.length
        // with a NullPointerException.
        String boundary = UUID.randomUUID().toString();
        MediaType defaultType = MultipartBody.MIXED;
        List<MultipartBody.Part> bodies = new ArrayList<>();
        ByteString bound = ByteString.encodeUtf8(boundary);
        if (body.length > 0) {
            Placeholder first = body[0];
            // Any part ends the request build with a NullPointerException.
            throw null;
        }
        MediaType type = MultipartBody.FORM;
        if (type == null) {
            throw new NullPointerException("type == null");
        } else if (!type.type().equals("multipart")) {
            throw new IllegalArgumentException("multipart != " + type);
        } else {
            MultipartBody.Builder multipartBody = new MultipartBody.Builder(bound.utf8()).setType(type);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            if (headers == null) {
                headers = Collections.emptyMap();
            }
            builder.headers(Headers.of(headers));
            // Keep-Alive replaces any Connection header the caller gave.
            builder.header("Connection", "Keep-Alive");
            if (bodies.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            builder.method("POST", multipartBody.build());
            return builder.build();
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body in the map's iteration order, so {a=1, b=2}
     * in a LinkedHashMap becomes a=1&b=2. A null values map fails with a NullPointerException, and
     * a null name or value stops the build with a message saying which.
     */
    private Request createPostRequest(String url, Map<String, String> headers, Map<String, String> values) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null) {
                throw new NullPointerException("name == null");
            } else if (value == null) {
                throw new NullPointerException("value == null");
            } else {
                form.add(name, value);
            }
        }

        Request.Builder builderRequest = new Request.Builder();
        builderRequest.url(url);
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        builderRequest.headers(Headers.of(headers));

        builderRequest.method("POST", form.build());
        return builderRequest.build();
    }
    /**
     * Returns the main client: null before create, and the rebuilt one after postCreate.
     */
    public OkHttpClient getClient() {
        return client;
    }
}
