#version 450 core
// Bloom bright pass: keeps the part of the colour above the luminance threshold.

layout(location = 0) in vec2 vUv;
layout(location = 0) out vec4 fragColor;

layout(binding = 0) uniform sampler2D uScene;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    float uThreshold;
};
#else
uniform float uThreshold;
#endif

void main() {
    vec3 color = texture(uScene, vUv).rgb;
    float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
    float weight = max(luma - uThreshold, 0.0) / max(luma, 1e-4);
    fragColor = vec4(color * weight, 1.0);
}
