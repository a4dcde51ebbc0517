#version 450 core
// Camera-facing billboard: the unit quad (-1..1 in x/y, VertexFormat.POSITION) is expanded
// along uRight/uUp by uHalfSize around uBillboardCenter (world space).

layout(location = 0) in vec3 aPos;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 8) uniform VertexUniforms {
    mat4 uMVP;
    vec3 uRight;
    vec3 uUp;
    vec3 uBillboardCenter;
    vec2 uHalfSize;
};
#else
uniform mat4 uMVP;
uniform vec3 uRight;
uniform vec3 uUp;
uniform vec3 uBillboardCenter;
uniform vec2 uHalfSize;
#endif

void main() {
    vec3 world = uBillboardCenter
            + uRight * (aPos.x * uHalfSize.x)
            + uUp * (aPos.y * uHalfSize.y);
    gl_Position = uMVP * vec4(world, 1.0);
}
