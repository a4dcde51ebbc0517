#version 450 core
// Shadow pass (depth only): chunk meshes in VertexFormat.POSITION_COLOR_UV_LIGHT, only position is read.

layout(location = 0) in vec3 aPos;

uniform mat4 uLightMVP;

void main() {
    gl_Position = uLightMVP * vec4(aPos, 1.0);
}
