#version 450 core
// Procedural cloud layer composited over the sky texture (blending is off: the result is written whole).

layout(location = 0) in vec2 vUv;
layout(location = 0) out vec4 fragColor;

layout(binding = 0) uniform sampler2D uSky;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    float uTime;
    float uCloudCoverage;
};
#else
uniform float uTime;
uniform float uCloudCoverage;
#endif

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), u.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), u.x), u.y);
}

float fbm(vec2 p) {
    float sum = 0.0;
    float amp = 0.5;
    for (int i = 0; i < 5; ++i) {
        sum += amp * noise(p);
        p *= 2.0;
        amp *= 0.5;
    }
    return sum;
}

void main() {
    vec3 sky = texture(uSky, vUv).rgb;

    // Clouds only in the upper part of the screen, fading out towards the horizon (screen middle).
    float height = clamp((vUv.y - 0.5) * 2.0, 0.0, 1.0);
    // Perspective-like stretch: cloud cells get smaller towards the horizon.
    vec2 p = vec2(vUv.x * 4.0, 1.5 / (height + 0.15));
    p += vec2(uTime * 0.05, uTime * 0.01);

    float n = fbm(p);
    float coverage = clamp(uCloudCoverage, 0.0, 1.0);
    float density = smoothstep(1.0 - coverage, 1.0 - coverage + 0.25, n);
    density *= smoothstep(0.0, 0.3, height);

    vec3 cloudColor = mix(vec3(0.75, 0.78, 0.82), vec3(1.0), n);
    fragColor = vec4(mix(sky, cloudColor, density * 0.9), 1.0);
}
