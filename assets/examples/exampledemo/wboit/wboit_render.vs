#version 330 core
layout (location = 0) in vec3 position;
layout (location = 1) in vec2 uv;
layout (location = 2) in vec3 normal;

// The whole projection · world · model matrix.
uniform mat4 uModelViewMatrix;

out vec2 fragUV;
out vec3 fragNormal;

void main() {
    fragUV = uv;
    fragNormal = mat3(uModelViewMatrix) * normal;
    gl_Position = uModelViewMatrix * vec4(position, 1.0);
}
