#version 450 core
// Colour grading: exposure, saturation, tint, gamma (2.2 is neutral, see ColorGrading.NEUTRAL).

layout(location = 0) in vec2 vUv;
layout(location = 0) out vec4 fragColor;

layout(binding = 0) uniform sampler2D uScene;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    float uExposure;
    float uGamma;
    float uSaturation;
    vec3 uTint;
};
#else
uniform float uExposure;
uniform float uGamma;
uniform float uSaturation;
uniform vec3 uTint;
#endif

void main() {
    vec3 color = texture(uScene, vUv).rgb * uExposure;
    float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
    color = mix(vec3(luma), color, uSaturation);
    color *= uTint;
    color = max(color, vec3(0.0));
    // Relative gamma: uGamma = 2.2 leaves the image unchanged, larger values brighten it.
    color = pow(color, vec3(2.2 / max(uGamma, 1e-3)));
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
