precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
varying vec2 textureCoordinate2;
uniform sampler2D inputImageTexture2;
varying vec2 textureCoordinate3;
uniform sampler2D inputImageTexture3;
varying vec2 textureCoordinate4;
uniform sampler2D inputImageTexture4;
varying vec2 textureCoordinate5;
uniform sampler2D inputImageTexture5;
varying vec2 textureCoordinate6;
uniform sampler2D inputImageTexture6;
vec3 tex(sampler2D s, vec2 p) { return texture2D(s, p).rgb; }
vec3 screen(vec3 a, vec3 b) { return 1.0 - (1.0 - a) * (1.0 - b); }
vec3 overlay(vec3 a, vec3 b) { return mix(2.0 * a * b, screen(a, b) * 2.0 - 1.0, step(0.5, a)); }
void main() {
    vec3 c = tex(inputImageTexture, textureCoordinate);
    c = mix(c, c * tex(inputImageTexture2, textureCoordinate2), 0.5);
    c = overlay(c, tex(inputImageTexture3, textureCoordinate3));
    c *= tex(inputImageTexture4, textureCoordinate4);
    c = screen(c, tex(inputImageTexture5, textureCoordinate5) * 0.2);
    c = mix(c, c * tex(inputImageTexture6, textureCoordinate6), 0.4);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
