#version 330 core
in vec3 fragPosition;
in vec2 fragUV;
in vec3 fragNormal;

uniform sampler2D texture0;
uniform vec3 viewPos;
uniform vec3 lightPos;
uniform vec4 externalColor;
// Non-zero draws the edges of each face white.
uniform int lines;

out vec4 color;

void main() {
    vec3 n = normalize(fragNormal);
    vec3 toLight = normalize(lightPos - fragPosition);
    vec3 toView = normalize(viewPos - fragPosition);
    float diffuse = max(dot(n, toLight), 0.0);
    float specular = pow(max(dot(toView, reflect(-toLight, n)), 0.0), 16.0);
    vec3 base = texture(texture0, fragUV).rgb * externalColor.rgb;
    vec3 c = base * (0.3 + diffuse) + vec3(0.5 * specular);
    float edge = min(min(fragUV.x, 1.0 - fragUV.x), min(fragUV.y, 1.0 - fragUV.y));
    if (lines != 0 && edge < 0.02) c = vec3(1.0);
    color = vec4(c, 1.0);
}
