// Blends two frames: blend moves from input0 to input1, softened over feather along orientation.
precision mediump float;
uniform sampler2D input0;
uniform sampler2D input1;
uniform float blend;
uniform float feather;
uniform vec2 orientation;
varying vec2 texCoord;

void main() {
    float along = dot(texCoord - 0.5, orientation);
    float w = clamp((blend - along * feather) , 0.0, 1.0);
    gl_FragColor = mix(texture2D(input0, texCoord), texture2D(input1, texCoord), w);
}
