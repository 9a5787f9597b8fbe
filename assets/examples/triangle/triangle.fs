#version 330 core
uniform vec4 col;

out vec4 color;

void main() {
    color = col;
}
