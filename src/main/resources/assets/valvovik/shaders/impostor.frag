#version 450 core
// Flat-coloured impostor.

layout(location = 0) out vec4 fragColor;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    vec3 uColor;
};
#else
uniform vec3 uColor;
#endif

void main() {
    fragColor = vec4(uColor, 1.0);
}
