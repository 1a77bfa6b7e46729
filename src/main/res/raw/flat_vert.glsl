attribute vec4 vPosition;
attribute vec4 vColor;
attribute vec4 vColor2;
attribute vec4 uvCoords;
uniform float strength;
varying vec4 color;

// Top colour at the top of the shape (v = 1), blended towards the bottom colour by strength.
void main() {
    color = mix(vColor, vColor2, (1.0 - uvCoords.y) * strength);
    gl_Position = vPosition;
}
