/*
 * Records rendering commands into an in-memory list instead of executing them, so a test can
 * inspect what a renderer asked for. A buffer goes through its states in one direction: begin()
 * starts recording, and end() stops recording and marks the buffer ended, after which begin()
 * throws, so each instance records only once. Every recording method first checks that the owning
 * device is alive and that recording is on. Draw methods also need an open render pass, while
 * binds, viewport and uniform writes are accepted inside or outside a pass.
 */
package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxViewport;

import java.util.ArrayList;
import java.util.List;

/**
 * Records commands into a trace that tests can assert on. Draw commands
 * are only legal inside a begun render pass.
 */
public final class NullCommandBuffer implements GfxCommandBuffer {

    /**
     * All four draw types start with DRAW, and drawCount() depends on that prefix to find them, so
     * a new non-draw type must not start with DRAW.
     */
    private enum CmdType {
        BEGIN_RENDER_PASS, END_RENDER_PASS,
        BIND_PIPELINE, SET_VIEWPORT,
        BIND_VERTEX_BUFFER, BIND_INDEX_BUFFER,
        DRAW, DRAW_INDEXED, DRAW_INDEXED_INSTANCED, DRAW_INDEXED_INDIRECT,
        BIND_TEXTURE,
        SET_UNIFORM_1F, SET_UNIFORM_2F, SET_UNIFORM_3F, SET_UNIFORM_4F,
        SET_UNIFORM_MAT4
    }

    /** A single recorded command. */
    public record Command(CmdType type, Object payload) {
        public String typeName() { return type.name(); }
    }

    /** A recorded uniform write: name plus the value components. */
    public record Uniform(String name, float[] values) {}

    private final NullDevice device;
    private final List<Command> trace = new ArrayList<>();
    /**
     * Together with ended, this gives three states: fresh (both false), recording, and ended
     * (recording false, ended true).
     */
    private boolean recording;
    private boolean ended;
    /**
     * True between beginRenderPass and endRenderPass; it gates the draw methods and blocks end()
     * while set.
     */
    private boolean inPass;

    NullCommandBuffer(NullDevice device) {
        this.device = device;
    }

    public boolean isEnded() { return ended; }

    @Override
    public void begin() {
        device.checkNotDestroyed();
        if (recording) throw new IllegalStateException("Command buffer is already recording");
        if (ended) throw new IllegalStateException("Command buffer has already been ended");
        recording = true;
    }

    @Override
    public void end() {
        device.checkNotDestroyed();
        if (!recording) throw new IllegalStateException("Command buffer is not recording");
        // Closing with a pass still open throws and leaves recording on, so the caller can still
        // call endRenderPass and then end().
        if (inPass) throw new IllegalStateException("Command buffer ended while a render pass was open");
        recording = false;
        ended = true;
    }

    @Override
    public boolean isRecording() { return recording; }

    @Override
    public void beginRenderPass(GfxRenderPassInfo pass, GfxFramebuffer framebuffer) {
        requireRecording();
        if (inPass) throw new IllegalStateException("Cannot begin a render pass inside another render pass");
        // The framebuffer must have exactly as many attachments as the pass lists; a null
        // framebuffer is rejected here with IllegalArgumentException.
        if (framebuffer == null || framebuffer.attachmentCount() != pass.attachments().size()) {
            throw new IllegalArgumentException("Framebuffer attachment count must match render pass attachment count");
        }
        // The flag is set only after every check passes, so a rejected begin leaves the buffer
        // outside any pass.
        inPass = true;
        trace.add(new Command(CmdType.BEGIN_RENDER_PASS, pass));
    }

    @Override
    public void endRenderPass() {
        requireRecording();
        if (!inPass) throw new IllegalStateException("Cannot end a render pass that is not open");
        inPass = false;
        trace.add(new Command(CmdType.END_RENDER_PASS, null));
    }

    @Override
    public void bindPipeline(GfxGraphicsPipeline pipeline) {
        requireRecording();
        trace.add(new Command(CmdType.BIND_PIPELINE, pipeline));
    }

    @Override
    public void setViewport(GfxViewport viewport) {
        requireRecording();
        trace.add(new Command(CmdType.SET_VIEWPORT, viewport));
    }

    @Override
    public void bindTexture(int unit, GfxTexture texture, GfxSampler sampler) {
        requireRecording();
        // The payload is an Object[] of {unit, texture, sampler}. Vertex-buffer binds use {slot,
        // buffer} and indirect draws use {buffer, offset, drawCount, stride}, so a test has to
        // cast each payload by its command type.
        trace.add(new Command(CmdType.BIND_TEXTURE, new Object[] { unit, texture, sampler }));
    }

    @Override
    public void setUniform1f(String name, float v) {
        requireRecording();
        trace.add(new Command(CmdType.SET_UNIFORM_1F, new Uniform(name, new float[] { v })));
    }

    @Override
    public void setUniform2f(String name, float a, float b) {
        requireRecording();
        trace.add(new Command(CmdType.SET_UNIFORM_2F, new Uniform(name, new float[] { a, b })));
    }

    @Override
    public void setUniform3f(String name, float a, float b, float c) {
        requireRecording();
        trace.add(new Command(CmdType.SET_UNIFORM_3F, new Uniform(name, new float[] { a, b, c })));
    }

    @Override
    public void setUniform4f(String name, float a, float b, float c, float d) {
        requireRecording();
        trace.add(new Command(CmdType.SET_UNIFORM_4F, new Uniform(name, new float[] { a, b, c, d })));
    }

    @Override
    public void setUniformMat4(String name, float[] values) {
        requireRecording();
        // The matrix array is cloned, so later edits to the caller's array do not change the
        // recorded value; the other uniform setters build new arrays from their scalar arguments.
        trace.add(new Command(CmdType.SET_UNIFORM_MAT4, new Uniform(name, values.clone())));
    }

    @Override
    public void bindVertexBuffer(int slot, GfxBuffer buffer) {
        requireRecording();
        trace.add(new Command(CmdType.BIND_VERTEX_BUFFER, new Object[] { slot, buffer }));
    }

    @Override
    public void bindIndexBuffer(GfxBuffer buffer) {
        requireRecording();
        trace.add(new Command(CmdType.BIND_INDEX_BUFFER, buffer));
    }

    @Override
    public void draw(int vertexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        // The payload is int[] {vertexCount, instanceCount}; the indexed variants use the same
        // shape with indexCount first.
        trace.add(new Command(CmdType.DRAW, new int[] { vertexCount, instanceCount }));
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        trace.add(new Command(CmdType.DRAW_INDEXED, new int[] { indexCount, instanceCount }));
    }

    @Override
    public void drawIndexedInstanced(int indexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        trace.add(new Command(CmdType.DRAW_INDEXED_INSTANCED, new int[] { indexCount, instanceCount }));
    }

    @Override
    public void drawIndexedIndirect(GfxBuffer indirectBuffer, long offset, int drawCount, long stride) {
        requireRecording();
        requireInPass();
        // This is recorded as one command whatever drawCount is, so drawCount() counts it once.
        trace.add(new Command(CmdType.DRAW_INDEXED_INDIRECT,
                new Object[] { indirectBuffer, offset, drawCount, stride }));
    }

    private void requireRecording() {
        // The device check runs first, so on a destroyed device the destroyed error is thrown
        // rather than the not-recording one.
        device.checkNotDestroyed();
        if (!recording) throw new IllegalStateException("Command buffer is not recording");
    }

    private void requireInPass() {
        if (!inPass) throw new IllegalStateException("Draw commands require an open render pass");
    }

    /** The recorded trace, in order, as an unmodifiable copy. */
    public List<Command> trace() {
        // This is a snapshot: commands recorded afterwards do not appear in a list already
        // returned.
        return List.copyOf(trace);
    }

    /** Number of recorded draw commands. */
    public int drawCount() {
        // Counts commands by type prefix; for example, a trace of BEGIN_RENDER_PASS,
        // BIND_PIPELINE, DRAW, DRAW_INDEXED_INDIRECT, END_RENDER_PASS gives 2.
        return (int) trace.stream()
                .filter(c -> c.type().name().startsWith("DRAW"))
                .count();
    }

    @Override
    public String toString() {
        return "NullCommandBuffer(commands=" + trace.size() + ")";
    }
}
