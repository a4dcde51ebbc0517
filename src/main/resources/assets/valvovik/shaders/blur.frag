#version 450 core
// Separable 9-tap gaussian blur along uDirection ((1,0) horizontal, (0,1) vertical), in texels.

layout(location = 0) in vec2 vUv;
layout(location = 0) out vec4 fragColor;

layout(binding = 0) uniform sampler2D uSource;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    vec2 uDirection;
};
#else
uniform vec2 uDirection;
#endif

const float WEIGHTS[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);

void main() {
    vec2 stepUv = uDirection / vec2(textureSize(uSource, 0));
    vec3 sum = texture(uSource, vUv).rgb * WEIGHTS[0];
    for (int i = 1; i < 5; ++i) {
        vec2 offset = stepUv * float(i);
        sum += texture(uSource, vUv + offset).rgb * WEIGHTS[i];
        sum += texture(uSource, vUv - offset).rgb * WEIGHTS[i];
    }
    fragColor = vec4(sum, 1.0);
}
