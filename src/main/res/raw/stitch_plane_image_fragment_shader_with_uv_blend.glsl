// Stitches a dual-fisheye frame into an equirectangular plane, per pixel. The plane's point is a
// direction; each lens sees it at an angle from its axis, which the lens projection
// (map(a) = c0*a + c1*a^2 + c2*a^3 + c3*a^4 + c4*a^5, a in degrees) turns into a radius in its
// image circle. The two lenses blend across uBlendAngle degrees around 90.
precision highp float;

uniform sampler2D uTexture;
uniform mat4 uTextureMatrix;
uniform mat4 uPreRotation;
uniform mat4 uPostRotation;
uniform mat4 uLeftRotMat;
uniform mat4 uLeftOffsetMatrix;
uniform mat4 uRightRotMat;
uniform mat4 uRightOffsetMatrix;
uniform float uLeftCircleCenterX;
uniform float uLeftCircleCenterY;
uniform float uLeftCircleRadius;
uniform float uLeftFov;
uniform float uRightCircleCenterX;
uniform float uRightCircleCenterY;
uniform float uRightCircleRadius;
uniform float uRightFov;
uniform float uOriginWidth;
uniform float uOriginHeight;
uniform float uBlendAngle;
uniform vec4 uMapParams;
uniform float uMapParams4;

varying vec2 vTextureCoord;

const float PI = 3.14159265;

float map(float a) {
    return a * (uMapParams.x + a * (uMapParams.y + a * (uMapParams.z + a * (uMapParams.w + a * uMapParams4))));
}

// The lens angle (degrees) of a direction already in the lens's frame.
float lensAngle(vec3 d) {
    return degrees(atan(length(d.xy), d.z));
}

vec2 lensPoint(vec3 d, float cx, float cy, float radius, float fov) {
    float r = map(lensAngle(d)) / map(fov / 2.0) * radius;
    float theta = atan(d.y, d.x);
    return vec2((cx + r * cos(theta)) / uOriginWidth, (cy + r * sin(theta)) / uOriginHeight);
}

void main() {
    float longitude = 2.0 * PI * vTextureCoord.x;
    float latitude = PI * vTextureCoord.y;
    vec4 p = uPostRotation * uPreRotation * vec4(sin(latitude) * cos(longitude), sin(latitude) * sin(longitude), cos(latitude), 0.0);
    vec3 left = (uLeftOffsetMatrix * uLeftRotMat * p).xyz;
    vec3 right = (uRightOffsetMatrix * uRightRotMat * p).xyz;
    vec2 leftUv = lensPoint(left, uLeftCircleCenterX, uLeftCircleCenterY, uLeftCircleRadius, uLeftFov);
    vec2 rightUv = lensPoint(right, uRightCircleCenterX, uRightCircleCenterY, uRightCircleRadius, uRightFov);
    float alpha = clamp((uBlendAngle / 2.0 + 90.0 - lensAngle(left)) / max(uBlendAngle, 0.001), 0.0, 1.0);
    alpha = alpha * alpha * (3.0 - 2.0 * alpha);
    vec4 leftColor = texture2D(uTexture, (uTextureMatrix * vec4(leftUv, 0.0, 1.0)).xy);
    vec4 rightColor = texture2D(uTexture, (uTextureMatrix * vec4(rightUv, 0.0, 1.0)).xy);
    gl_FragColor = mix(rightColor, leftColor, alpha);
}
