#version 330 core
in vec2 fragUV;

// The name hides GLSL's texture(), so the image is sampled with textureLod.
uniform sampler2D texture;
uniform float alpha;

out vec4 color;

void main() {
    vec4 c = textureLod(texture, fragUV, 0.0);
    // Premultiplied, as Image2D blends with ONE, ONE_MINUS_SRC_ALPHA.
    color = vec4(c.rgb * c.a, c.a) * alpha;
}
