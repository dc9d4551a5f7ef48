/*
 * Keeps the delegate state that GlRenderThread reads on every frame and passes frame requests to
 * that thread. A delegate swap happens under the thread's ownerLock, so the thread sees the new
 * and previous delegate together. It then releases previousDelegate and calls b() on the new one.
 */
package app.render.gl;

import android.opengl.GLSurfaceView;

import com.beltevik.sdk.common.rendering.RenderDelegate;

/**
 * Holds the current and the replaced render delegate and forwards frame requests to its
 * render thread.
 */
public class GlRenderController
{
    public void onDestroy()
    {

    }

    public boolean renderEnabled = true;
    public RenderDelegate renderDelegate = null;
    public GlRenderThread renderThread;

    public int glVersion;
    public GLSurfaceView.EGLConfigChooser configChooser;
    public GLSurfaceView.EGLContextFactory contextFactory;
    public GLSurfaceView.EGLWindowSurfaceFactory surfaceFactory;
    public RenderDelegate previousDelegate;

    public void setRenderDelegate(RenderDelegate renderer)
    {
        if(this.renderThread != null)
        {
            // Clearing the one-slot queue drops any pending request. redrawRequested makes the
            // next drawn frame recreate the surface and call b() and b(w, h) on the new delegate.
            // Without a render thread this call changes nothing.
            synchronized (this.renderThread.ownerLock)
            {
                this.renderThread.requestQueue.clear();
                this.previousDelegate = this.renderDelegate;
                this.renderDelegate = renderer;
                this.renderThread.redrawRequested = true;
            }
        }
    }

    public long requestFrame()
    {
        if (this.renderEnabled)
        {
            // This is the id of the queued request. The result is 0 when rendering is disabled or
            // a request is already waiting.
            long requestId = this.renderThread.queueFrameRequest();
            return requestId;
        }
        return 0;
    }

    public final void checkNotInitialized()
    {
        if (this.renderThread != null)
        {
            throw new IllegalStateException("setInitialRenderDelegate has already been called for this instance.");
        }
    }

    public void setRenderEnabled(boolean enable)
    {
        this.renderEnabled = enable;
    }
}
