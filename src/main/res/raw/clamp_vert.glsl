attribute vec4 vPosition;
attribute vec4 vColor;
attribute vec4 vColor2;
attribute vec4 uvCoords;
varying vec4 top;
varying vec4 bottom;
varying vec2 uv;

void main() {
    top = vColor;
    bottom = vColor2;
    uv = uvCoords.xy;
    gl_Position = vPosition;
}
