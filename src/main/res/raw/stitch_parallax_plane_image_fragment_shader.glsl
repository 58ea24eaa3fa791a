// The fisheye image on a plane whose texture coordinates already follow the lens.
precision mediump float;

uniform sampler2D uTexture;

varying vec2 vTextureCoord;

void main() {
    gl_FragColor = texture2D(uTexture, vTextureCoord);
}
