precision mediump float;
uniform sampler2D rgbaTexture;
varying vec2 texCoord;

void main() {
    gl_FragColor = texture2D(rgbaTexture, texCoord);
}
