/*
 * Volley HTTP stack that opens connections through ApiClient's shared OkHttp client. Volley
 * requests made with it therefore get that client's interceptors, timeouts and socket factory.
 */
package app.api;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class OkHttpStack2 extends HurlStack
{
    public final OkHttpClient okHttpClient;
    
    public OkHttpStack2()
    {
        // Calling getInstance here creates the ApiClient if none exists yet.
        OkHttpClient client = ApiClient.getInstance().client;
        if (client == null) {
          throw new NullPointerException("Client must not be null.");
        }
        okHttpClient = client;
    }
    
    @Override
    public HttpURLConnection createConnection(URL url) throws IOException
    {
        // A new OkUrlFactory is created for each connection, but every one wraps the same client.
        final OkUrlFactory okUrlFactory = new OkUrlFactory(okHttpClient);
        return okUrlFactory.open(url);
    }
}
