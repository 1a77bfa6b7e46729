precision mediump float;
uniform float strength;
uniform sampler2D uTexture;
varying vec4 top;
varying vec4 bottom;
varying vec2 uv;

// The gradient texture gives the blend from the top to the bottom colour.
void main() {
    gl_FragColor = mix(top, bottom, texture2D(uTexture, uv).r * strength);
}
