#version 450 core
// Bloom composite: scene + bloom * strength.

layout(location = 0) in vec2 vUv;
layout(location = 0) out vec4 fragColor;

layout(binding = 0) uniform sampler2D uScene;
layout(binding = 1) uniform sampler2D uBloom;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    float uBloomStrength;
};
#else
uniform float uBloomStrength;
#endif

void main() {
    vec3 scene = texture(uScene, vUv).rgb;
    vec3 bloom = texture(uBloom, vUv).rgb;
    fragColor = vec4(scene + bloom * uBloomStrength, 1.0);
}
