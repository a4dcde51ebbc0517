#version 450 core
// Fullscreen vertex shader shared by sky, clouds, post and bloom passes.
// FullscreenTriangle emits clip-space positions (-1,-1), (3,-1), (-1,3), z = 0 (VertexFormat.POSITION).

layout(location = 0) in vec3 aPos;

layout(location = 0) out vec2 vUv;

void main() {
    vUv = aPos.xy * 0.5 + 0.5;
    gl_Position = vec4(aPos.xy, 0.0, 1.0);
}
