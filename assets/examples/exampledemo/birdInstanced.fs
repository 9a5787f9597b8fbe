#version 330 core
in float vertexShading;

uniform vec4 col;

out vec4 color;

void main() {
    color = vec4(col.rgb * vertexShading, col.a);
}
