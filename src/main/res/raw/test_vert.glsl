attribute vec4 vPosition;
attribute vec4 vColor;
attribute vec4 vColor2;
attribute vec4 uvCoords;
varying vec4 top;
varying vec4 bottom;
varying vec2 uv;

// uvCoords.z is the shape's scale and uvCoords.w its length, so the pattern repeats at one tile
// per unit of the shape's width and length.
void main() {
    top = vColor;
    bottom = vColor2;
    uv = uvCoords.xy * uvCoords.zw;
    gl_Position = vPosition;
}
