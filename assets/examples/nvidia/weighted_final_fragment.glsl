#version 330 core
uniform sampler2DRect ColorTex0;
uniform sampler2DRect ColorTex1;

out vec4 color;

void main() {
    vec4 accumulation = texture(ColorTex0, gl_FragCoord.xy);
    float revealage = texture(ColorTex1, gl_FragCoord.xy).r;
    color = vec4(accumulation.rgb / max(accumulation.a, 0.00001), 1.0 - revealage);
}
