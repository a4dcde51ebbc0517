#version 450 core
// Vertex colour (light already baked in by the mesher) with distance fog.

layout(location = 0) in vec4 vColor;
layout(location = 1) in vec3 vWorldPos;
layout(location = 0) out vec4 fragColor;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    float uFogEnabled;   // 1.0 on, 0.0 off
    float uFogDensity;
    float uFogStart;
    float uFogEnd;
    vec3 uFogColor;
    vec3 uCameraPos;
};
#else
uniform float uFogEnabled;   // 1.0 on, 0.0 off
uniform float uFogDensity;
uniform float uFogStart;
uniform float uFogEnd;
uniform vec3 uFogColor;
uniform vec3 uCameraPos;
#endif

void main() {
    vec3 color = vColor.rgb;

    float dist = distance(vWorldPos, uCameraPos);
    // Linear fog between start and end; a positive density adds exponential fog past start.
    float fog = clamp((dist - uFogStart) / max(uFogEnd - uFogStart, 1e-4), 0.0, 1.0);
    if (uFogDensity > 0.0) {
        fog = max(fog, 1.0 - exp(-uFogDensity * max(dist - uFogStart, 0.0)));
    }
    fog *= clamp(uFogEnabled, 0.0, 1.0);

    fragColor = vec4(mix(color, uFogColor, fog), vColor.a);
}
