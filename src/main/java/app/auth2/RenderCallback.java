/*
 * Interface for being told when a render delegate is attached or detached, and of new sizes.
 */
package app.auth2;

import com.beltevik.sdk.common.rendering.RenderDelegate;

public interface RenderCallback {
    void onDelegateAttached(RenderDelegate delegate);
    void onDelegateDetached(RenderDelegate delegate);
    void onSizeChanged(int width, int height);
}
