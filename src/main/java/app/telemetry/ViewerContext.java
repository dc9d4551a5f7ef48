/*
 * Context wrapper that carries a loader factory, request options and a job registry along with the
 * wrapped Context, so code given this context can reach them.
 */
package app.telemetry;

import android.content.Context;
import android.content.ContextWrapper;

import app.common.LansatorLoaderFactory;
import app.encode.JobRegistry;
import app.executor.MainThreadHandler;

import com.beltevik.sdk.viewer.internal.request.RequestOptions;

public class ViewerContext extends ContextWrapper
{

    /**
     * Unlike the other two fields, this one is not final, so it can be replaced after
     * construction.
     */
    public JobRegistry imageLoader;

    public final LansatorLoaderFactory session;

    public final RequestOptions requestOptions;

    public ViewerContext(Context context, LansatorLoaderFactory session, RequestOptions requestOptions, JobRegistry imageLoader)
    {
        super(context);
        this.session = session;
        this.requestOptions = requestOptions;
        this.imageLoader = imageLoader;
        new MainThreadHandler();
    }

    public void release()
    {
    }

    public LansatorLoaderFactory getSession()
    {
        return session;
    }
}
