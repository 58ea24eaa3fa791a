// An equirectangular panorama shown flat: the plane's point at vTextureCoord stands for a
// direction, turned by uRotMat * uPostRotation * uPreRotation and looked up in the panorama.
precision highp float;

uniform sampler2D uTexture;
uniform mat4 uTextureMatrix;
uniform mat4 uRotMat;
uniform mat4 uPreRotation;
uniform mat4 uPostRotation;

varying vec2 vTextureCoord;

const float PI = 3.14159265;

void main() {
    float longitude = 2.0 * PI * vTextureCoord.x;
    float latitude = PI * (1.0 - vTextureCoord.y);
    vec4 dir = vec4(sin(latitude) * cos(longitude), cos(latitude), sin(latitude) * sin(longitude), 0.0);
    dir = uRotMat * uPostRotation * uPreRotation * dir;
    vec3 d = normalize(dir.xyz);
    vec2 uv = vec2(fract(atan(d.z, d.x) / (2.0 * PI) + 1.0), acos(clamp(d.y, -1.0, 1.0)) / PI);
    gl_FragColor = texture2D(uTexture, (uTextureMatrix * vec4(uv, 0.0, 1.0)).xy);
}
