/*
 * Builds one shared OkHttp client and creates the Retrofit services on it; getInstance creates
 * them lazily. Every request passes through an interceptor that adds the token, signature, key
 * version and quality parameters. The request then reaches ResponseWrapper, and Retrofit parses
 * bodies with Gson. OkHttpStack2 also uses this client for Volley traffic, so any change here
 * affects both request paths.
 */
package app.api;

import app.network.okhttp.ResponseWrapper;
import app.network.okhttp.TaggedSocketFactory;

import com.beltevik.lansator.AppController;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient
{
    /**
     * Starts as null and is filled by the first getInstance call.
     */
    public static ApiClient instance;
    public OkHttpClient client;
    public DataApi dataApi;
    public ActivityApi activityApi;
    public UserApi accountApi;

    public ApiClient()
    {
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        final SocketFactory defaultSocketFactory = SocketFactory.getDefault();
        // Wraps the platform default socket factory; the empty anonymous body adds nothing beyond
        // TaggedSocketFactory.
        clientBuilder.socketFactory(new TaggedSocketFactory(defaultSocketFactory) {});
        
        // Adds the token, signature and key version query parameters a request does not carry yet.
        clientBuilder.addInterceptor((Interceptor.Chain chain) -> {
            final Request request = chain.request();
            final HttpUrl.Builder builder = request.url().newBuilder();
            Request.Builder requestBuilder;
            // Existing values are checked first so that a caller-supplied token is kept, because
            // setQueryParameter would replace it.
            if (request.url().queryParameterValues("access_token").size() == 0) {
                builder.setQueryParameter("access_token", AppController.getAccessToken());
            }
            if (request.url().queryParameterValues("key").size() == 0) {
                // The encoded variant is used because createSignature already URL-encodes its
                // output. A fresh value is built for every request, since createSignature mixes
                // random ids with the current time.
                builder.addEncodedQueryParameter("key", ApiCrypto.createSignature(null));
            }
            if (request.url().queryParameterValues("kv").size() == 0) {
                builder.setQueryParameter("kv", ApiCrypto.getVersion());
            }
            // Devices not flagged as high profile get q=2, which replaces any q value the request
            // already had.
            if (!AppController.instance.isHighProfileDevice()) {
                builder.setQueryParameter("q", "2");
            }
            final HttpUrl url = builder.build();
            requestBuilder = request.newBuilder();
            requestBuilder.url(url);
            return chain.proceed(requestBuilder.build());
        });
        
        // Zero idle connections and a one-nanosecond keep-alive mean connections are not held for
        // reuse between calls.
        clientBuilder.connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS));
        // Added after the parameter interceptor, so it sees the rewritten URL.
        clientBuilder.addInterceptor(new ResponseWrapper());
        clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30L, TimeUnit.SECONDS);
        
        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        final Gson gson = new Gson();
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        this.client = clientBuilder.build();
        // The base URL comes from AppController.apiUrl given the default host. Retrofit requires
        // it to end in '/' for the relative service paths to resolve.
        retrofitBuilder.baseUrl(AppController.apiUrl("https://www.app.example/"));
        retrofitBuilder.client(this.client);
        final Retrofit retrofit = retrofitBuilder.build();
        
        dataApi = retrofit.create(DataApi.class);
        activityApi = retrofit.create(ActivityApi.class);
        accountApi = retrofit.create(UserApi.class);
    }

    public static ApiClient getInstance()
    {
        // The first call builds the client and services; later calls return the same instance.
        if (instance == null)
        {
            instance = new ApiClient();
        }
        return (instance);
    }

}
