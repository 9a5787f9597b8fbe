#version 330 core
uniform sampler2DRect ColorTex0;

out vec4 color;

void main() {
    color = texture(ColorTex0, gl_FragCoord.xy);
}
