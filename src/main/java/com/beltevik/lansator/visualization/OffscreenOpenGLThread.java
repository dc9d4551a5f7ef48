package com.beltevik.lansator.visualization;

import com.beltevik.lansator.ErrorHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/***
 * Encapsulates a background thread that EGL/OpenGL ES rendering tasks can be
 * queued on.
 */
public class OffscreenOpenGLThread {

    /***
     * The backing ThreadPoolExecutor, which is paused until the OpenGL context is created.
     */
    private static PausableThreadPoolExecutor executor_ = PausableThreadPoolExecutor.newSingleThreadExecutor();

    /**
     * Local EGL context.
     */
    EGLContext offscreen_context_;

    /**
     * Local EGL surface, used with offscreen_context_.
     */
    EGLSurface local_surface_;

    /**
     * Reference to the EGL factory.
     */
    EGL10 egl_;

    /**
     * Reference to the EGL display.
     */
    EGLDisplay display_;

    /**
     * EGL config descriptor.
     */
    private EGLConfig egl_config_;

    /***
     * Creates a new OffscreenOpenGLThread to be used to run EGL/OpenGL ES operations.
     */
    OffscreenOpenGLThread() {
        // Pause the executor so no tasks will be run until the OpenGL context is initialized.
        executor_.pause();
        // The executor is static and shared, so each new instance pauses it and queues one more
        // make-current task. The task reads fields that create() sets, so it must stay queued
        // until resume.
        executor_.submit(new Runnable() {
            @Override
            public void run() {
                ErrorHandler.expectTrue(egl_.eglMakeCurrent(display_,
                               local_surface_, local_surface_, offscreen_context_));
            }
        });
    }

    /***
     * Called when the EGL/OpenGL context has been created.
     */
    public void create(EGL10 egl, EGLContext context, EGLDisplay eglDisplay, EGLConfig eglConfig, int[] attribList) {
        egl_ = egl;
        display_ = eglDisplay;
        egl_config_ = eglConfig;

        // Passing the caller's context as the share context lets the offscreen context use the
        // same textures and buffers.
        offscreen_context_ = egl_.eglCreateContext(display_, egl_config_, context, attribList);

        // 1x1 pbuffer; 12417 = texture target, 12416 = texture format, 12380 = no texture.
        local_surface_ = egl_.eglCreatePbufferSurface(display_,
                egl_config_, new int[] {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1,
                        12417, 12380, 12416,
                        12380, EGL10.EGL_NONE});
        // Resume only after both context and surface exist, because the first queued task makes
        // them current.
        executor_.resume();
    }

    /**
     * Get the ExecutorService backing this thread.
     * @return The ExecutorService.
     */
    public ExecutorService getExecutor() {
        // Every instance returns the same single-thread executor.
        return executor_;
    }

    /**
     * Queue a task on this thread.
     * @param task The {@code Callable<>} that will be run on this thread.
     * @return A Future that can be used to wait for the completion of the task.
     */
    public <T> Future<T> queueTask(Callable<T> task) {
        // Tasks submitted before create() wait in the paused queue and run after the make-current
        // task.
        return executor_.submit(task);
    }

    /**
     * Queue a Runnable on this thread. The Runnable will be run at some point on the designated
     * thread and the caller will not wait for its completion.
     * @param task The Runnable that will be run on this thread.
     */
    public void queueTask(Runnable task) {
        // The returned Future is dropped, so an exception thrown by the task is kept in it and
        // never reported.
        executor_.submit(task);
    }
}
