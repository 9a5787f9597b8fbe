#version 330 core
in vec2 fragUV;
in vec3 fragNormal;

uniform sampler2D texture0;
uniform float uAlpha;
uniform float uDepthScale;
uniform vec3 colorAdd;

layout (location = 0) out vec4 accumulation;
layout (location = 1) out vec4 revealage;

void main() {
    float shade = 0.5 + 0.5 * abs(normalize(fragNormal).z);
    vec3 c = texture(texture0, fragUV).rgb * shade + colorAdd;
    // Nearer fragments weigh more in the blend.
    float weight = uDepthScale * clamp(1.0 - gl_FragCoord.z, 0.01, 1.0);
    accumulation = vec4(c * uAlpha, uAlpha) * weight;
    revealage = vec4(uAlpha);
}
