package dev.valvovik.hgfx;

/**
 * Records GPU commands for a single submit batch.
 *
 * <p>The lifecycle follows a simple state machine: {@link #begin()} →
 * record commands → {@link #end()}.</p>
 */
public interface GfxCommandBuffer {
    /** Transition to the recording state. */
    void begin();

    /** Transition to the executable state. */
    void end();

    /** Returns true between {@link #begin()} and {@link #end()}. */
    boolean isRecording();

    /** Begin a render pass using the given attachment configuration. */
    void beginRenderPass(GfxRenderPassInfo info, GfxFramebuffer attachments);

    /** End the currently active render pass. */
    void endRenderPass();

    /** Bind a graphics pipeline for subsequent draw calls. */
    void bindPipeline(GfxGraphicsPipeline pipeline);

    /** Bind a texture + sampler into the given texture slot. */
    void bindTexture(int slot, GfxTexture texture, GfxSampler sampler);

    /** Set a float uniform by name on the currently bound pipeline. */
    void setUniform1f(String name, float value);

    /** Set a vec2 uniform by name on the currently bound pipeline. */
    void setUniform2f(String name, float x, float y);

    /** Set a vec3 uniform by name on the currently bound pipeline. */
    void setUniform3f(String name, float x, float y, float z);

    /** Set a vec4 uniform by name on the currently bound pipeline. */
    void setUniform4f(String name, float x, float y, float z, float w);

    /** Set a mat4 uniform (16 floats). */
    void setUniformMat4(String name, float[] elements);

    /** Set the viewport and depth range. */
    void setViewport(GfxViewport viewport);

    /** Bind a vertex buffer to the given slot. */
    void bindVertexBuffer(int slot, GfxBuffer buffer);

    /** Bind an index buffer. */
    void bindIndexBuffer(GfxBuffer indexBuffer);

    /** Non‑indexed draw. */
    void draw(int vertexCount, int instanceCount);

    /** Indexed draw. */
    void drawIndexed(int indexCount, int instanceCount);

    /** Indexed instanced draw. */
    void drawIndexedInstanced(int indexCount, int instanceCount);

    /** Indexed indirect draw. */
    void drawIndexedIndirect(GfxBuffer indirectArgs, long offsetBytes, int drawCount, long strideBytes);
}
