#version 450 core
// Shadow pass (depth only): chunk meshes in VertexFormat.POSITION_COLOR_UV_LIGHT, only position is read.

layout(location = 0) in vec3 aPos;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 8) uniform VertexUniforms {
    mat4 uLightMVP;
};
#else
uniform mat4 uLightMVP;
#endif

void main() {
    gl_Position = uLightMVP * vec4(aPos, 1.0);
}
