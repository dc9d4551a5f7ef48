/*
 * Holds fixed integer constants named after vertex and fragment shaders for RGB, RGBA and YUV420
 * semi-planar input.
 */
package app.auth2;

public final class ShaderResources {

    public static final int default_delegate_vert = 2131820545;
    public static final int rgb_notween_delegate_frag = 2131820546;
    public static final int rgba_mix_frag = 2131820547;
    /**
     * These values do not follow declaration order.
     */
    public static final int yuv420sp_notween_delegate_frag = 2131820550;
    public static final int yuv420sp_tween_delegate_frag = 2131820551;
    public static final int yuv420sp_mix_frag = 2131820549;
}
