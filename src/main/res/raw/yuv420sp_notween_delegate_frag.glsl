// One YUV 4:2:0 semi-planar frame: luminance plane and interleaved chroma plane (BT.601).
precision mediump float;
uniform sampler2D lumPlane;
uniform sampler2D cbcrPlane;
varying vec2 texCoord;

vec3 yuvToRgb(float y, vec2 cbcr) {
    vec2 c = cbcr - 0.5;
    return clamp(vec3(y + 1.402 * c.y, y - 0.344 * c.x - 0.714 * c.y, y + 1.772 * c.x), 0.0, 1.0);
}

void main() {
    gl_FragColor = vec4(yuvToRgb(texture2D(lumPlane, texCoord).r, texture2D(cbcrPlane, texCoord).ra), 1.0);
}
