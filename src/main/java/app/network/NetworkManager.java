/*
 * Lazily builds one process-wide NetworkManager holding the HTTP backend and a three-thread
 * executor. getInstance() tries to instantiate a class named by string through reflection and
 * falls back to HttpConnector when that class is missing or cannot be instantiated. It initializes
 * the chosen stack before publishing the instance.
 */
package app.network;

import app.network.http.HttpConnector;

import app.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkManager
{
    public ExecutorService executor = Executors.newFixedThreadPool( 3 );
    public static volatile NetworkManager instance = null;
    public HttpStack stack;

    // CTR

    public NetworkManager()
    {

    }

    // Methods

    public static NetworkManager getInstance()
    {
        // Double-checked locking: instance is volatile and assigned only after the stack is
        // initialized, so any thread that reads it as non-null sees a ready stack.
        if ( instance == null )
        {
            synchronized ( NetworkManager.class )
            {
                if ( instance == null )
                {
                    HttpStack<?, ?, ?> stack = null;
                    try
                    {
                        // Only the three exceptions below are swallowed. A class that loads but is
                        // not an HttpStack throws ClassCastException out of getInstance.
                        Class<?> retClass = Class.forName( "com.beltevik.sdk.common.network.impl.okhttp.OkHttpStack" );
                        stack = ( HttpStack<?, ?, ?> ) retClass.newInstance();
                    }
                    catch ( ClassNotFoundException ignored )
                    {}
                    catch ( IllegalAccessException ignored )
                    {}
                    catch ( InstantiationException ignored )
                    {}

                    if ( stack == null )
                    {
                        stack = new HttpConnector();
                    }

                    NetworkManager created = new NetworkManager();
                    created.stack = stack;
                    // The stacks returned by create() and postCreate() are discarded;
                    // created.stack keeps the object built above.
                    stack.create().postCreate();
                    instance = created;
                    AppUtils.logInfo( "Network", "Use " + created.stack.getClass().getSimpleName() );
                }
            }
        }

        return instance;
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }
}
