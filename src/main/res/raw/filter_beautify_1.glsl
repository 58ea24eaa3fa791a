precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
void main() {
    vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;
    vec3 sum = c;
    float weight = 1.0;
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            vec3 n = texture2D(inputImageTexture, textureCoordinate + vec2(x, y) * 0.0015).rgb;
            float w = 1.0 - smoothstep(0.0, 0.2, distance(n, c));
            sum += n * w;
            weight += w;
        }
    }
    gl_FragColor = vec4(mix(c, sum / weight, 0.15) + 0.15 * 0.1, 1.0);
}
