/*
 * Draws frames on demand on its own thread. queueFrameRequest puts a growing id into a one-slot
 * queue. renderLoop blocks on it, keeps the newest id, and then, under ownerLock, handles release
 * requests, surface loss and EGL context setup before drawing through the controller's delegate.
 * setSurface and onPause change hasSurface, queue a request to wake the loop, and wait on
 * ownerLock until the loop changes surfaceReleased. ThreadGate records in ownerThread whether this
 * thread holds the EGL context, and terminate marks the thread finished when run ends.
 */
package app.render.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Render thread that draws one frame for each request taken from its request queue.
 */
public class GlRenderThread extends Thread
{
    /**
     * This is the monitor for the flags shared with caller threads. The wait and notifyAll calls
     * on it hand surface state between setSurface or onPause and the render loop.
     */
    final public ThreadGate ownerLock = new ThreadGate();
    public GlRenderThread ownerThread;
    public boolean eglContextCreated;
    public SurfaceHolder surfaceHolder;
    public WeakReference<GlRenderController> rendererRef;
    public boolean eglReleased;
    public boolean sizeChanged = true;
    public boolean redrawRequested = false;
    public boolean releaseRequested = false;

    public GLSurfaceView.EGLContextFactory contextFactory;
    public GLSurfaceView.EGLWindowSurfaceFactory surfaceFactory;
    public GLSurfaceView.EGLConfigChooser configChooser;
    public EglHelper eglHelper;

    public long frameTimeNanos = 0;

    // holds at most one pending frame request
    public BlockingQueue<Long> requestQueue = new LinkedBlockingQueue<>(1);
    /**
     * It is static, so ids keep rising across all render threads. The counter starts at 1, so the
     * first incrementAndGet hands out 2.
     */
    public static final AtomicLong requestSequence = new AtomicLong(1);

    public GlRenderThread(WeakReference<GlRenderController> renderChangeDelegate,
                          GLSurfaceView.EGLConfigChooser configChooser,
                          GLSurfaceView.EGLContextFactory contextFactory,
                          GLSurfaceView.EGLWindowSurfaceFactory surfaceFactory,
                          GLSurfaceView.GLWrapper wrapper)
    {
        super();
        new ArrayList<>();
        rendererRef = renderChangeDelegate;
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.surfaceFactory = surfaceFactory;
    }

    public long queueFrameRequest()
    {
        try
        {
            // With capacity 1 only one request can wait. A call made while one is pending adds
            // nothing and returns 0.
            if (this.requestQueue.isEmpty()) {
                Long requestId = requestSequence.incrementAndGet();
                this.requestQueue.put(requestId);
                return requestId;
            }
        } catch (InterruptedException e)
        {
        }
        return 0;
    }

    {
        finished = false;
    }
    // true if finished.
    public boolean finished;
    public boolean exitRequested = false;

    public void setSize(int width, int height)
    {
        // The size is set under the lock so the loop reads width and height as a pair. sizeChanged
        // makes the next drawn frame call b(w, h).
        synchronized (ownerLock)
        {
            viewWidth = width;
            viewHeight = height;
            sizeChanged = true;
            queueFrameRequest();
        }
    }

    public int viewWidth = 0;
    public int viewHeight = 0;

    public void setSurface(SurfaceHolder holder)
    {

        this.surfaceHolder = holder;
        try
        {
            synchronized (ownerLock)
            {
                hasSurface = true;

                queueFrameRequest();

                // This waits until the loop has drawn with the new surface and cleared
                // surfaceReleased. It stops waiting early if the thread has ended.
                while (surfaceReleased && isAlive() && !finished)
                {
                    ownerLock.wait();
                }
            }
        } catch (InterruptedException e)
        {
            // The interrupt flag is restored so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public final boolean isExitRequested()
    {
        synchronized (ownerLock)
        {
            return exitRequested;
        }
    }

    public void onPause()
    {
        synchronized (ownerLock)
        {
            hasSurface = false;
            try
            {
                queueFrameRequest();

                // This blocks until the loop has released EGL for the lost surface and set
                // surfaceReleased, or until the thread has exited.
                while ((!surfaceReleased) && isAlive() && !exitRequested)
                {
                    ownerLock.wait();
                }
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run()
    {
        setName("GLThread " + getId());

        try
        {
            renderLoop();
        } catch (InterruptedException e)
        {

        } finally
        {
            // Runs even when the loop throws. It sets exitRequested and finished and wakes anyone
            // waiting in setSurface or onPause.
            ownerLock.terminate(this);
        }

    }

    public boolean hasSurface;
    public boolean surfaceReleased;

    public final void renderLoop() throws InterruptedException
    {
        this.eglHelper = new EglHelper(this.configChooser, this.contextFactory, this.surfaceFactory);

        try
        {
            while (!isExitRequested())
            {
                // This blocks until a request arrives. The id is kept in frameTimeNanos and later
                // passed to a(...).
                Long currentRequestId = this.requestQueue.take();
                this.frameTimeNanos = currentRequestId;
                // Requests that arrived in the meantime are drained, keeping the newest id, so
                // several requests produce one frame.
                while (!this.requestQueue.isEmpty())
                {
                    currentRequestId = this.requestQueue.poll(100, TimeUnit.MICROSECONDS);
                    if (currentRequestId != null)
                    {
                        this.frameTimeNanos = currentRequestId;
                    }
                }

                boolean tookEglContext;
                synchronized (ownerLock)
                {
                    // The EGL context and current delegate are dropped, and eglReleased stops
                    // drawing until a later pass creates the context again.
                    if (this.releaseRequested)
                    {
                        releaseEgl();
                        eglReleased = true;
                        this.releaseRequested = false;
                        ownerLock.notifyAll();
                    }
                    if (!hasSurface)
                    {
                        // When the surface is gone, EGL is released only once, and onPause is
                        // woken.
                        if (!surfaceReleased)
                        {
                            releaseEgl();
                            surfaceReleased = true;
                            ownerLock.notifyAll();
                        }
                        tookEglContext = false;
                    } else
                    {
                        // acquire succeeds when no thread or this thread owns the gate. The
                        // context is then started, and the surface is created further down in this
                        // same pass.
                        if (!eglContextCreated && ownerLock.acquire(this))
                        {
                            eglContextCreated = true;
                            eglReleased = false;
                            eglHelper.start();
                            tookEglContext = true;
                        } else
                        {
                            tookEglContext = false;
                        }
                    }

                    if (exitRequested)
                    {
                        return;
                    }

                    if (!eglReleased && hasSurface && eglContextCreated)
                    {
                        int w = this.viewWidth;
                        int h = this.viewHeight;

                        // Clearing surfaceReleased here is what lets a waiting setSurface return.
                        if (surfaceReleased)
                        {
                            this.surfaceReleased = false;
                            this.ownerLock.notifyAll();
                        }

                        if (tookEglContext || this.redrawRequested)
                        {
                            eglHelper.createSurface(surfaceHolder);
                        }

                        GlRenderController renderer = this.rendererRef.get();
                        // releaseEgl only releases renderDelegate. A delegate replaced through
                        // setRenderDelegate is therefore released here, before the current one is
                        // used.
                        if(renderer != null && (renderer.renderDelegate != null || renderer.previousDelegate != null))
                        {
                        /* clean up old delegates,
                         * that were replaced in renderer.renderDelegate
                         * by a new delegate before they
                         * were first used.
                         */
                            if (renderer.previousDelegate != null)
                            {
                                renderer.previousDelegate.release();
                                renderer.previousDelegate = null;
                            }

                            if (renderer.renderDelegate != null)
                            {
                                // b() runs for a new context or after a delegate swap, while b(w,
                                // h) and drawing wait for a positive size. For example, with width
                                // 0 after a swap, b() runs but redrawRequested stays true. The
                                // first frame with a real size then calls b(w, h).
                                if (tookEglContext || this.redrawRequested)
                                {
                                    renderer.renderDelegate.b();
                                }
                                if (w > 0 && h > 0)
                                {
                                    if (sizeChanged || redrawRequested)
                                    {
                                        renderer.renderDelegate.b(w, h);
                                        sizeChanged = false;
                                        redrawRequested = false;
                                    }

                                    renderer.renderDelegate.a(this.frameTimeNanos);
                                    eglHelper.swap();
                                    eglHelper.checkStatus();
                                }
                            }
                        }
                    }
                }
            }

        } finally
        {
            // On exit by return or exception, the context and delegate are released and the helper
            // is finished under the lock.
            synchronized (ownerLock)
            {
                releaseEgl();
                this.eglHelper.finish();
            }
        }
    }

    /**
     * The caller must hold ownerLock. Without a context this does nothing. Otherwise it releases
     * and clears the current delegate, destroys the surface and gives up the gate.
     */
    public final void releaseEgl() // locked
    {
        if (eglContextCreated)
        {
            GlRenderController renderer = this.rendererRef.get();
            if (renderer != null)
            {
                if (renderer.renderDelegate != null)
                {
                    renderer.renderDelegate.release();
                    renderer.renderDelegate = null;
                }
            }
            eglContextCreated = false;
            eglHelper.destroySurface();
            ownerLock.release(this);
        }

    }

    public class ThreadGate
    {
        /**
         * Ownership is cleared only if rt holds it, but waiters are woken either way.
         */
        public synchronized void release(GlRenderThread rt)
        {
            if (ownerThread == rt)
            {
                ownerThread = null;
            }
            this.notifyAll();
        }

        /**
         * This marks the thread as exiting and finished and wakes every waiter on the gate.
         */
        public synchronized void terminate(GlRenderThread rt)
        {
            rt.exitRequested = true;
            if (ownerThread == rt)
                ownerThread = null;
            this.notifyAll();
            rt.finished = true;
        }

        public synchronized boolean acquire(GlRenderThread rt)
        {
            if (ownerThread == rt || ownerThread == null)
            {
                ownerThread = rt;
                this.notifyAll();
                return true;
            }

            return false;
        }
    }
}
