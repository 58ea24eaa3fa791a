// Removes purple fringing: where red and blue both stand above green, they are pulled back
// towards it.
precision mediump float;

uniform float uOpacity;
uniform sampler2D uTexture;

varying vec2 vTextureCoord;

void main() {
    vec4 color = texture2D(uTexture, vTextureCoord);
    float purple = max(min(color.r, color.b) - color.g, 0.0);
    color.rb -= vec2(purple * 0.8);
    gl_FragColor = uOpacity * color;
}
