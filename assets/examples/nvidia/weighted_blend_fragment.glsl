#version 330 core
uniform vec4 uColor;

layout (location = 0) out vec4 accumulation;
layout (location = 1) out vec4 revealage;

void main() {
    accumulation = vec4(uColor.rgb * uColor.a, uColor.a);
    revealage = vec4(uColor.a);
}
