/*
 * Maps raw shader resources from R.raw to static int fields of the same name: one _vert entry and
 * five _frag entries. Each value is a resource ID to load, not shader text.
 */
package app.common;

import com.beltevik.lansator.R;

/**
 * Defines the references to the shader files.
 */
public final class ShaderResources {
    public static final int default_delegate_vert = R.raw.default_delegate_vert;

    public static final int rgb_notween_delegate_frag = R.raw.rgb_notween_delegate_frag;
    public static final int rgba_mix_frag = R.raw.rgba_mix_frag;

    public static final int yuv420sp_mix_frag = R.raw.yuv420sp_mix_frag;
    public static final int yuv420sp_notween_delegate_frag = R.raw.yuv420sp_notween_delegate_frag;
    public static final int yuv420sp_tween_delegate_frag = R.raw.yuv420sp_tween_delegate_frag;
}
