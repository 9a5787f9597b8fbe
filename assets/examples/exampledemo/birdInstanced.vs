#version 330 core
layout (location = 0) in vec3 position;
layout (location = 1) in vec3 wingOffset;
layout (location = 2) in float shading;

// Room for up to 32 birds, one element for each instance.
uniform int NUM_BIRDS;
uniform float birdAnimation[32];
uniform vec4 birdPosition[32];
uniform mat4 birdMatrix[32];
uniform mat4 projectionMatrix;
uniform mat4 worldMatrix;

out float vertexShading;

void main() {
    int bird = min(gl_InstanceID, NUM_BIRDS - 1);
    vec3 p = position + wingOffset * birdAnimation[bird];
    vec4 worldPosition = birdMatrix[bird] * vec4(p, 1.0) + vec4(birdPosition[bird].xyz, 0.0);
    vertexShading = shading;
    gl_Position = projectionMatrix * worldMatrix * worldPosition;
}
