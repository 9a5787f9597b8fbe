#version 330 core
layout (location = 0) in vec3 position;

uniform mat4 uModelViewMatrix;

void main() {
    gl_Position = uModelViewMatrix * vec4(position, 1.0);
}
