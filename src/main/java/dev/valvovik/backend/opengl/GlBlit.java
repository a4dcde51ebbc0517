/*
 * Draws a whole texture across the window with a fixed shader program and a one-triangle vertex
 * array. The constructor builds both once, so it needs a current GL context. drawToWindow reuses
 * them on each call and binds no framebuffer itself. dispose deletes the three GL objects, after
 * which drawToWindow must not run.
 */
package dev.valvovik.backend.opengl;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

final class GlBlit {

    // Single oversized triangle covering the viewport: x, y, u, v per vertex.
    private static final float[] TRIANGLE = {
            -1f, -1f, 0f, 0f,
            3f, -1f, 2f, 0f,
            -1f, 3f, 0f, 2f
    };

    /**
     * Positions pass through as clip coordinates and UVs are interpolated: along the bottom edge x
     * runs from -1 to 3 while u runs from 0 to 2, so the window's right edge at x = 1 gets u = 1
     * and the texture fills the window exactly.
     */
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec2 aPos;
            layout(location = 1) in vec2 aUv;
            out vec2 vUv;
            void main() { vUv = aUv; gl_Position = vec4(aPos, 0.0, 1.0); }
            """;

    private static final String FRAGMENT = """
            #version 330 core
            in vec2 vUv;
            out vec4 fragColor;
            uniform sampler2D uTexture;
            void main() { fragColor = texture(uTexture, vUv); }
            """;

    private final int program;
    private final int vao;
    private final int vbo;

    GlBlit() {
        this.program = link(VERTEX, FRAGMENT);
        this.vao = GL30C.glGenVertexArrays();
        this.vbo = GL15C.glGenBuffers();
        GL30C.glBindVertexArray(vao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = stack.mallocFloat(TRIANGLE.length);
            buffer.put(TRIANGLE).flip();
            // glBufferData copies the floats into the GL buffer, so the stack memory can be popped
            // when the try block ends.
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, buffer, GL15C.GL_STATIC_DRAW);
        }
        GL20C.glEnableVertexAttribArray(0);
        // Each vertex is 16 bytes (four floats), with position at offset 0 and UV at offset 8,
        // matching locations 0 and 1 in VERTEX.
        GL30C.glVertexAttribPointer(0, 2, GL11C.GL_FLOAT, false, 4 * 4, 0L);
        GL20C.glEnableVertexAttribArray(1);
        GL30C.glVertexAttribPointer(1, 2, GL11C.GL_FLOAT, false, 4 * 4, 2L * 4);
        GL30C.glBindVertexArray(0);
    }

    void drawToWindow(int textureTarget, int textureHandle, int width, int height) {
        GL20C.glUseProgram(program);
        GL30C.glBindVertexArray(vao);
        GL20C.glActiveTexture(GL20C.GL_TEXTURE0);
        GL11C.glBindTexture(textureTarget, textureHandle);
        int loc = GL20C.glGetUniformLocation(program, "uTexture");
        // A location of -1 means the program has no active uTexture uniform, so setting it is
        // skipped.
        if (loc >= 0) {
            GL20C.glUniform1i(loc, 0);
        }
        GL30C.glViewport(0, 0, width, height);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(0);
        GL20C.glUseProgram(0);
    }

    private static int link(String vertex, String fragment) {
        int vs = GL20C.glCreateShader(GL20C.GL_VERTEX_SHADER);
        GL20C.glShaderSource(vs, vertex);
        GL20C.glCompileShader(vs);
        int fs = GL20C.glCreateShader(GL20C.GL_FRAGMENT_SHADER);
        GL20C.glShaderSource(fs, fragment);
        GL20C.glCompileShader(fs);
        int program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, vs);
        GL20C.glAttachShader(program, fs);
        GL20C.glLinkProgram(program);
        GL20C.glDeleteShader(vs);
        GL20C.glDeleteShader(fs);
        return program;
    }

    void dispose() {
        GL20C.glDeleteProgram(program);
        GL15C.glDeleteBuffers(vbo);
        GL30C.glDeleteVertexArrays(vao);
    }
}
