// Two fisheye lenses of one frame: each vertex carries the point of each lens (vTextureCoord,
// vSecondTextureCoord) and their weights (vAlpha), which blend across the overlap.
precision mediump float;

uniform sampler2D uTexture;
uniform mat4 uTextureMatrix;

varying vec2 vTextureCoord;
varying vec2 vSecondTextureCoord;
varying vec2 vAlpha;

void main() {
    vec4 first = texture2D(uTexture, (uTextureMatrix * vec4(vTextureCoord, 0.0, 1.0)).xy);
    vec4 second = texture2D(uTexture, (uTextureMatrix * vec4(vSecondTextureCoord, 0.0, 1.0)).xy);
    gl_FragColor = first * vAlpha.x + second * vAlpha.y;
}
