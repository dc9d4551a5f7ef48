// Tweens between two YUV 4:2:0 semi-planar frames: each frame is sampled through its own
// homography (intm2Source / intm2Target, in pixels of imageSize), outside its limits
// (x0, y0, x1, y1) the other frame is used, and the two are mixed by blendFactor.
precision highp float;
uniform sampler2D lumPlane0;
uniform sampler2D cbcrPlane0;
uniform sampler2D lumPlane1;
uniform sampler2D cbcrPlane1;
uniform mat3 intm2Source;
uniform mat3 intm2Target;
uniform vec4 sourceLimits;
uniform vec4 targetLimits;
uniform vec2 imageSize;
uniform float blendFactor;
varying vec2 texCoord;

vec3 yuvToRgb(float y, vec2 cbcr) {
    vec2 c = cbcr - 0.5;
    return clamp(vec3(y + 1.402 * c.y, y - 0.344 * c.x - 0.714 * c.y, y + 1.772 * c.x), 0.0, 1.0);
}

vec2 warp(mat3 h, vec2 pixel) {
    vec3 p = h * vec3(pixel, 1.0);
    return p.xy / p.z;
}

float inside(vec2 p, vec4 limits) {
    return step(limits.x, p.x) * step(limits.y, p.y) * step(p.x, limits.z) * step(p.y, limits.w);
}

void main() {
    vec2 pixel = texCoord * imageSize;
    vec2 ps = warp(intm2Source, pixel);
    vec2 pt = warp(intm2Target, pixel);
    vec3 source = yuvToRgb(texture2D(lumPlane0, ps / imageSize).r, texture2D(cbcrPlane0, ps / imageSize).ra);
    vec3 target = yuvToRgb(texture2D(lumPlane1, pt / imageSize).r, texture2D(cbcrPlane1, pt / imageSize).ra);
    float inSource = inside(ps, sourceLimits);
    float inTarget = inside(pt, targetLimits);
    float w = blendFactor;
    if (inSource < 0.5) w = 1.0;
    if (inTarget < 0.5) w = 0.0;
    gl_FragColor = vec4(mix(source, target, w), 1.0);
}
