#version 330 core
layout (location = 0) in vec3 position;
layout (location = 1) in vec2 uv;
layout (location = 2) in vec3 normal;

uniform mat4 projectionMatrix;
uniform mat4 worldMatrix;
uniform mat4 modelMatrix;

out vec3 fragPosition;
out vec2 fragUV;
out vec3 fragNormal;

void main() {
    vec4 worldPosition = modelMatrix * vec4(position, 1.0);
    fragPosition = worldPosition.xyz;
    fragUV = uv;
    fragNormal = mat3(modelMatrix) * normal;
    gl_Position = projectionMatrix * worldMatrix * worldPosition;
}
