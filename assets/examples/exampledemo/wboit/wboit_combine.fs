#version 330 core
in vec2 fragUV;

// Rectangle textures, read at the fragment's pixel.
uniform sampler2DRect ColorTex0;
uniform sampler2DRect ColorTex1;
uniform sampler2D BackgroundScene;
uniform vec3 uBackgroundColor;

out vec4 color;

void main() {
    vec4 accumulation = texture(ColorTex0, gl_FragCoord.xy);
    float revealage = texture(ColorTex1, gl_FragCoord.xy).r;
    vec3 background = texture(BackgroundScene, fragUV).rgb + uBackgroundColor;
    vec3 average = accumulation.rgb / max(accumulation.a, 0.00001);
    color = vec4(average * (1.0 - revealage) + background * revealage, 1.0);
}
