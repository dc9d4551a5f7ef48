// Blends two YUV 4:2:0 semi-planar frames as rgba_mix_frag does two RGBA frames.
precision mediump float;
uniform sampler2D input0Luminance;
uniform sampler2D input0Chrominance;
uniform sampler2D input1Luminance;
uniform sampler2D input1Chrominance;
uniform float blend;
uniform float feather;
uniform vec2 orientation;
varying vec2 texCoord;

vec3 yuvToRgb(float y, vec2 cbcr) {
    vec2 c = cbcr - 0.5;
    return clamp(vec3(y + 1.402 * c.y, y - 0.344 * c.x - 0.714 * c.y, y + 1.772 * c.x), 0.0, 1.0);
}

void main() {
    float along = dot(texCoord - 0.5, orientation);
    float w = clamp((blend - along * feather), 0.0, 1.0);
    vec3 a = yuvToRgb(texture2D(input0Luminance, texCoord).r, texture2D(input0Chrominance, texCoord).ra);
    vec3 b = yuvToRgb(texture2D(input1Luminance, texCoord).r, texture2D(input1Chrominance, texCoord).ra);
    gl_FragColor = vec4(mix(a, b, w), 1.0);
}
