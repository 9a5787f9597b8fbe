#version 330 core
in vec3 fragPosition;
in vec2 fragUV;
in vec3 fragNormal;

struct PointLight {
    vec3 position;
    float constant;
    float linear;
    float quadratic;
    vec3 ambient;
    vec3 diffuse;
    vec3 specular;
};

// One light for each diamond.
uniform PointLight pointLights[3];
uniform vec3 viewPos;

out vec4 color;

void main() {
    // The cube's normals point out and the room is seen from inside.
    vec3 n = -normalize(fragNormal);
    vec3 toView = normalize(viewPos - fragPosition);
    vec3 c = vec3(0.0);
    for (int i = 0; i < 3; i++) {
        PointLight light = pointLights[i];
        vec3 toLight = normalize(light.position - fragPosition);
        float d = length(light.position - fragPosition);
        float attenuation = 1.0 / (light.constant + light.linear * d + light.quadratic * d * d);
        float diffuse = max(dot(n, toLight), 0.0);
        float specular = pow(max(dot(toView, reflect(-toLight, n)), 0.0), 32.0);
        c += (light.ambient + light.diffuse * diffuse + light.specular * specular) * attenuation;
    }
    color = vec4(c, 1.0);
}
