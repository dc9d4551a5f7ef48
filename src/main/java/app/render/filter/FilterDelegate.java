/*
 * Draws a wrapped delegate's frames off-screen and runs them through a filter chain. setSize
 * builds a framebuffer with a colour texture and hands that texture to the chain, and resize
 * records the input size. Once both sizes are non-zero, setFrameTime wraps the texture as a render
 * pass, lets the wrapped delegate draw into the framebuffer, then unbinds and clears it before the
 * chain renders. Delegate swaps are staged in pendingDelegate under the object's lock and
 * completed on the next frame. Framebuffers and textures are kept in a resource list that release
 * frees together.
 */
package app.render.filter;

import android.opengl.GLES20;

import com.beltevik.lansator.CGSize;
import app.cache.RendererHolder;
import app.filter.node.FilterChain;
import app.filter.node.FilterGraph;
import app.gl2.Framebuffer;
import app.gl2.ProgramListener;
import app.gl2.Releasable;
import app.gl2.Texture;
import app.render.mode.ScaleMode;
import app.render.queue.RenderQueue;
import app.settings2.Preferences;
import app.util2.StringUtil;

import com.beltevik.sdk.common.ext.filter.EditFilterCollection;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A delegate which renders the wrapped delegate into a framebuffer and then runs the filter chain on it.
 */
public class FilterDelegate implements RenderDelegate, ProgramListener {
    /**
     * The wrapped delegate; frame, transform and zoom calls are forwarded to it, and setDelegate
     * replaces it.
     */
    public RenderDelegate delegate;
    public FilterChain filterChain;
    
    /**
     * Previous delegate waiting to be released on the next frame; null when no swap is pending,
     * and read and written only under this object's lock.
     */
    public RenderDelegate pendingDelegate = null;
    public RenderDelegate.FrameListener listener;

    /**
     * Off-screen target rebuilt by each setSize and put in resources through attach.
     */
    public Framebuffer fbo;
    /**
     * Wrapper over the framebuffer texture's handle that the chain takes as input; it is null
     * until both sizes are known and reset by setSize and release, which is how setFrameTime knows
     * to rebuild it.
     */
    public Texture renderPass;
    public Texture texture;
    /**
     * Output size from setSize; it stays zero until the first call and is zeroed again by release.
     */
    public int [] size = {0, 0};

    /**
     * Releasables owned by this delegate, all freed and cleared by release.
     */
    public List<Releasable> resources = new ArrayList<>();
    /**
     * Set by release and cleared by pause; isReady reports its inverse.
     */
    public boolean released = false;
    /**
     * Input size from resize, used for the render pass's aspect ratio and size and handed to each
     * new delegate.
     */
    public int [] inputSize = {0, 0};
    public RenderQueue overlayCompositor = null;
    
    public FilterDelegate(RenderDelegate delegate) {
        this.delegate = delegate;
        this.filterChain = new FilterChain();
    }

    @Override
    public void setAnimating(float rotation, boolean flipped) {
        delegate.setAnimating(rotation, flipped);
    }

    @Override
    public void setFrameTime(long time) {
        // The lock orders the swap and the render pass rebuild against setDelegate and setSize,
        // which change the same fields under it.
        synchronized (this) {
            // A pending swap finishes here: the old delegate is released, and the new one is
            // paused and given the current output size.
            if(pendingDelegate != null) {
                pendingDelegate.release();
                pendingDelegate = null;
                delegate.pause();
                delegate.setSize(size[0], size[1]);
            }
            // The render pass is built after both setSize and resize have given non-zero widths,
            // and again after each later setSize. Its aspect ratio comes from the input size, so
            // 1920x1080 gives 1.78.
            if(renderPass == null && size[0] != 0 && inputSize[0] != 0) {
                renderPass = new Texture(texture.handle, size[0], size[1]);
                renderPass.aspectRatio = (float)inputSize[0]/inputSize[1];
            }
        }
        boolean rendered = false;
        // Frames are skipped and logged below until the render pass exists and the framebuffer
        // check passes.
        if(renderPass != null) {
            fbo.bind();
            if(fbo.state.check()) {
                rendered = true;
                // The wrapped delegate draws while the framebuffer is bound; the chain reads the
                // resulting texture only after it is unbound.
                delegate.setFrameTime(time);

                fbo.unbind();
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                // The delegate's matrix and the input size are copied to the render pass each
                // frame, so setMatrix and resize show on the next draw.
                renderPass.setTransform(getMatrix());
                renderPass.size = new CGSize(inputSize[0], inputSize[1]);
                filterChain.setInput(renderPass);
                filterChain.render();
                if(overlayCompositor != null) {
                    overlayCompositor.destroyAll(this);
                }
                if (listener != null) {
                    listener.onFrame(time, delegate.getZoom());
                }
            }
        }
        if (!rendered) {
            AppUtils.log("FilterDelegate", StringUtil.newBuilder("Cannot perform filter pass (tex set: ")
                .append(renderPass != null)
                .append(")").toString());
        }
    }

    @Override
    public synchronized void resize(int width, int height) {
        // Only the input size changes here; the render pass's aspect ratio is recomputed only when
        // setSize forces a rebuild.
        delegate.resize(width, height);
        inputSize[0] = width;
        inputSize[1] = height;
    }

    @Override
    public void setSize(int width, int height) {
        size[0] = width;
        size[1] = height;
        if(overlayCompositor != null) {
            overlayCompositor.setSize(size[0], size[1]);
        }
        // FBO the wrapped delegate renders into
        if(fbo != null) {
            // The previous framebuffer and its texture are freed before new ones are made at the
            // new size.
            fbo.detach();
            fbo.release();
            texture.detach();
            texture.release();
        }
        fbo = new Framebuffer(width, height);
        // Attaching the framebuffer adds it to resources, so release frees it.
        fbo.listener = this;
        attach(fbo);
        fbo.attach(GLES20.GL_COLOR_ATTACHMENT0, new Texture(fbo.size[0], fbo.size[1]));
        texture = fbo.getTexture(GLES20.GL_COLOR_ATTACHMENT0);
        // The chain gets the new texture handle and is refreshed for the new size.
        filterChain.setInput(texture.handle);
        filterChain.refresh();
        synchronized(this) {
            // Clearing the render pass makes the next setFrameTime rebuild it over the new texture
            // and size.
            renderPass = null;
            delegate.setSize(width, height);
        }
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }

    @Override
    public void release() {
        // A second call returns at once because released is already set.
        if(released) return;
        if (listener != null) {
            // The listener's onStart is called before anything is freed.
            listener.onStart();
        }
        released = true;
        delegate.release();
        if(pendingDelegate != null) {
            pendingDelegate.release();
            pendingDelegate = null;
        }
        for(Releasable r : resources) {
            r.release();
        };
        resources.clear();
        // Zeroing the size keeps setFrameTime from building a render pass until setSize runs
        // again.
        fbo = null;
        texture = null;
        size[0] = size[1] = 0;
        renderPass = null;

        if(overlayCompositor != null) {
            overlayCompositor.releaseAll(this);
        }
        filterChain.clear();
    }

    @Override
    public boolean isReady() {
        return !released;
    }

    @Override
    public void pause() {
        // Clearing released makes isReady true again; the chain is reinitialised after the wrapped
        // delegate is paused under the lock.
        released = false;
        synchronized (this) {
            delegate.pause();
        }
        filterChain.initialize();
    }

    @Override
    public ProgramListener getCurrentFilters() {
       // Returns this delegate, whose attach and detach keep the resource list.
       return this;
    }

    @Override
    public float getZoom() {
        return delegate.getZoom();
    }
    
    @Override
    public void setAutoFitting(ScaleMode scaling) {
        delegate.setAutoFitting(scaling);
    }
    
    @Override
    public void setIntrinsicZoom(float scaleSize) {
        delegate.setIntrinsicZoom(scaleSize);
    }
    
    @Override
    public void setOverlay(RenderDelegate.FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOverlayCompositor(RenderQueue compositor) {
        overlayCompositor = compositor;
        if(compositor != null) {
            compositor.setSize(size[0], size[1]);
        }
    }

    public synchronized void setDelegate(RenderDelegate delegate) {
        // The old delegate is released by setFrameTime on the next frame; one replaced again
        // before that frame was never drawn and is released here. The new one gets the last input
        // size at once.
        if (pendingDelegate == null) {
            pendingDelegate = this.delegate;
        } else if (this.delegate != null) {
            this.delegate.release();
        }
        this.delegate = delegate;
        if (delegate != null) {
            delegate.resize(inputSize[0], inputSize[1]);
        }
    }
    
    @Override
    public void detach(Releasable releasable) {
        resources.remove(releasable);
    }

    @Override
    public void attach(Releasable releasable) {
        resources.add(releasable);
    }

    @Override
    public float[] getMatrix() {
        return delegate.getMatrix();
    }

    @Override
    public synchronized void setMatrix(float[] m) {
        delegate.setMatrix(m);
    }

    /**
     * Both overloads change the chain under this object's lock.
     */
    public synchronized void setFilters(List<Preferences> effects) {
        filterChain.setEffects(effects);
    }

    public synchronized void setFilters(EditFilterCollection stack) {
        filterChain.applyEdit(stack);
    }

    /**
     * Applies a copy of the collection, so later edits to it reach the chain only through
     * another copy.
     */
    public void copyFrom(EditFilterCollection stack) {
        try {
            setFilters((EditFilterCollection) stack.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAnimating() {
        return delegate.isAnimating();
    }

    @Override
    public synchronized void setImageBundle(RendererHolder bundle) {
        delegate.setImageBundle(bundle);
    }

    public synchronized void setOverlay(FilterGraph graph) {
        // Replaces the chain's graph.
        filterChain.setGraph(graph);
    }
}
