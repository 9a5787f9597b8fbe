#version 330 core
in vec2 fragUV;
in vec3 viewNormal;

uniform sampler2D texture0;

out vec4 color;

void main() {
    // Lit from the camera's direction.
    float light = 0.3 + 0.7 * abs(normalize(viewNormal).z);
    color = vec4(texture(texture0, fragUV).rgb * light, 1.0);
}
