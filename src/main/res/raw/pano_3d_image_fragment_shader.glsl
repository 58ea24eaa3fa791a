// One eye of a stereo panorama laid out left (index 0) and right (index 1).
precision mediump float;

uniform sampler2D uTexture;
uniform int index;

varying vec2 vTextureCoord;

void main() {
    gl_FragColor = texture2D(uTexture, vec2((vTextureCoord.x + float(index)) * 0.5, vTextureCoord.y));
}
