#version 450 core
// Terrain (chunks, LOD chunks, entities): VertexFormat.POSITION_COLOR_UV_LIGHT.
// ChunkMesher and LodGenerator already bake the light into the colour, so aLight is not needed here.

layout(location = 0) in vec3 aPos;
layout(location = 1) in vec4 aColor;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 8) uniform VertexUniforms {
    mat4 uMVP;
};
#else
uniform mat4 uMVP;
#endif

layout(location = 0) out vec4 vColor;
layout(location = 1) out vec3 vWorldPos;

void main() {
    vColor = aColor;
    vWorldPos = aPos;
    gl_Position = uMVP * vec4(aPos, 1.0);
}
