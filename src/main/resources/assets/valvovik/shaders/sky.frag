#version 450 core
// Procedural sky: zenith/horizon gradient plus a sun disc.
// No camera uniforms are set by SkyRenderer, so the screen is mapped to a fixed panorama:
// screen y -> elevation (-90..90 deg), screen x -> azimuth (+-90 deg around the sun's azimuth).

layout(location = 0) in vec2 vUv;
layout(location = 0) out vec4 fragColor;

#ifdef VULKAN
// Vulkan GLSL has no loose uniforms: the same names as members of one block.
layout(std140, binding = 9) uniform FragmentUniforms {
    vec3 uSkyZenith;
    vec3 uSkyHorizon;
    vec3 uSunDirection;
    vec3 uSunColor;
    float uSunIntensity;
};
#else
uniform vec3 uSkyZenith;
uniform vec3 uSkyHorizon;
uniform vec3 uSunDirection;
uniform vec3 uSunColor;
uniform float uSunIntensity;
#endif

const float PI = 3.14159265;

void main() {
    vec3 sun = length(uSunDirection) > 0.0 ? normalize(uSunDirection) : vec3(0.0, 1.0, 0.0);
    float sunAzimuth = atan(sun.z, sun.x);

    vec2 ndc = vUv * 2.0 - 1.0;
    float elevation = ndc.y * 0.5 * PI;
    float azimuth = sunAzimuth + ndc.x * 0.5 * PI;
    vec3 dir = vec3(cos(elevation) * cos(azimuth), sin(elevation), cos(elevation) * sin(azimuth));

    // Gradient: horizon at y = 0, zenith at y = 1; below the horizon a slightly darker horizon colour.
    float t = clamp(dir.y, 0.0, 1.0);
    vec3 color = mix(uSkyHorizon, uSkyZenith, pow(t, 0.5));
    if (dir.y < 0.0) {
        color = uSkyHorizon * mix(1.0, 0.6, clamp(-dir.y * 2.0, 0.0, 1.0));
    }

    // Sun disc with a soft glow.
    float cosAngle = dot(dir, sun);
    float disc = smoothstep(0.9990, 0.9995, cosAngle);
    float glow = pow(max(cosAngle, 0.0), 64.0) * 0.25;
    color += uSunColor * uSunIntensity * (disc + glow);

    fragColor = vec4(color, 1.0);
}
