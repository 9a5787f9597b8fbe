#version 330 core
layout (location = 0) in vec3 position;
layout (location = 1) in vec2 uv;
layout (location = 2) in vec3 normal;

uniform mat4 worldMatrix;
uniform mat4 modelMatrix;
uniform mat4 MVP;

out vec2 fragUV;
out vec3 viewNormal;

void main() {
    fragUV = uv;
    viewNormal = mat3(worldMatrix * modelMatrix) * normal;
    gl_Position = MVP * vec4(position, 1.0);
}
