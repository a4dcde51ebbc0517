/*
 * Records GPU work as a list of Runnables that touch no GL state until execute replays them, in
 * recorded order, on the GL context thread. Checks made while recording require begin before any
 * command, forbid nested or unclosed render passes, and allow draws only inside a pass. During
 * replay the closures share mutable state: the pass framebuffer, the current program and its
 * vertex stride, and a uniform location cache. Because of that, a pipeline must be bound before
 * the vertex buffers and uniforms that depend on it. begin does not empty the list; only reset
 * does.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxClearValue;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxViewport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;

/**
 * OpenGL command recorder. Records a list of state changes and draws that are executed
 * against the bound GL context. Must be executed on the thread that owns the GL context.
 */
public final class GLCommandBuffer implements GfxCommandBuffer {
    private final OpenGLDevice device;
    /**
     * Each command is a closure over its arguments and nothing is checked against GL until replay,
     * so failures such as an incomplete framebuffer show up during execute, not at the recording
     * call.
     */
    private final List<Runnable> commands = new ArrayList<>(64);
    /**
     * recording is true between begin and end, and ended is true from end until the next begin or
     * reset. inPass is pass state tracked while recording, not GL state.
     */
    private boolean recording;
    private boolean ended;
    private boolean inPass;

    GLCommandBuffer(OpenGLDevice device) {
        this.device = device;
    }

    @Override
    public void begin() {
        device.checkNotDestroyed();
        // begin after end is allowed and keeps the earlier commands, so new commands are appended
        // after them.
        if (recording) {
            throw new IllegalStateException("Command buffer is already recording");
        }
        recording = true;
        ended = false;
    }

    @Override
    public void end() {
        device.checkNotDestroyed();
        if (!recording) {
            throw new IllegalStateException("Command buffer is not recording");
        }
        if (inPass) {
            throw new IllegalStateException("Command buffer ended while a render pass was open");
        }
        recording = false;
        ended = true;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    boolean isEnded() {
        return ended;
    }

    /**
     * Empties the command list and clears every recording flag, leaving replay state such as the
     * uniform cache and current program as it was.
     */
    void reset() {
        commands.clear();
        inPass = false;
        recording = false;
        ended = false;
    }

    /** Executes all recorded commands. Must be called on the GL context thread. */
    void execute() {
        // Runs the closures in order; an exception from one stops the loop, leaving later commands
        // unrun and any GL state set by earlier ones in place.
        for (Runnable cmd : commands) {
            cmd.run();
        }
    }

    @Override
    public void beginRenderPass(GfxRenderPassInfo pass, GfxFramebuffer framebuffer) {
        requireRecording();
        if (inPass) {
            throw new IllegalStateException("Cannot begin a render pass inside another render pass");
        }
        // Only attachment counts are compared at record time. Each texture is cast to GLTexture
        // and attached during replay, so a wrong kind of texture shows up only when executed.
        if (framebuffer == null || framebuffer.attachmentCount() != pass.attachments().size()) {
            throw new IllegalArgumentException("Framebuffer attachment count must match render pass attachment count");
        }
        inPass = true;
        commands.add(() -> executeBeginPass(pass, framebuffer));
    }

    private void executeBeginPass(GfxRenderPassInfo pass, GfxFramebuffer framebuffer) {
        // A fresh FBO is generated on every replay of the pass and deleted by the matching
        // end-pass command, so executing the same recording twice builds it twice.
        int fbo = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
        int colorIndex = 0;
        int slot = 0;
        for (GfxAttachmentInfo attachment : pass.attachments()) {
            // Each attachment takes the framebuffer slot at its own position in the pass; color
            // attachments take color attachment points in order starting at zero.
            GLTexture glTexture = (GLTexture) framebuffer.getAttachment(slot++);
            int target = glTexture.textureTarget();
            int attach;
            // Example: attachments color, depth, color take slots 0, 1 and 2 and attach as color
            // 0, depth and color 1, giving draw buffers 0 and 1.
            if (attachment.depth()) {
                attach = glTexture.format().hasStencil() ? GL30C.GL_DEPTH_STENCIL_ATTACHMENT : GL30C.GL_DEPTH_ATTACHMENT;
            } else {
                attach = GL30C.GL_COLOR_ATTACHMENT0 + colorIndex++;
            }
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, attach, target, glTexture.handle(), 0);
        }
        int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            // The new FBO is unbound and deleted before the throw, so a failed pass leaks none.
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
            GL30C.glDeleteFramebuffers(fbo);
            throw new IllegalStateException("Incomplete framebuffer: 0x" + Integer.toHexString(status));
        }
        // Every color attachment is a draw buffer, so fragment output n writes color attachment n.
        GL20C.glDrawBuffers(IntStream.range(0, colorIndex).map(i -> GL30C.GL_COLOR_ATTACHMENT0 + i).toArray());
        // The viewport is reset to the full pass size, so a setViewport recorded before
        // beginRenderPass is overridden.
        GL11C.glViewport(0, 0, pass.width(), pass.height());
        int clearMask = 0;
        // drawBuffer counts color attachments in the same order as colorIndex above, so the clear
        // for the nth color attachment goes to draw buffer n.
        int drawBuffer = 0;
        for (GfxAttachmentInfo attachment : pass.attachments()) {
            if (attachment.loadOp() == GfxLoadOp.CLEAR) {
                if (attachment.depth()) {
                    GL11C.glClearDepth(attachment.clear().depth());
                    // glClear only writes depth while the depth mask is on.
                    GL11C.glDepthMask(true);
                    clearMask |= GL11C.GL_DEPTH_BUFFER_BIT;
                    // A format with stencil clears its stencil plane too, to any clear value.
                    if (attachment.format().hasStencil()) {
                        GL11C.glClearStencil(attachment.clear().stencil());
                        clearMask |= GL11C.GL_STENCIL_BUFFER_BIT;
                    }
                } else {
                    GfxClearValue cv = attachment.clear();
                    // Clears only this attachment's draw buffer, with its own clear value.
                    GL30C.glClearBufferfv(GL11C.GL_COLOR, drawBuffer, new float[] {cv.r(), cv.g(), cv.b(), cv.a()});
                }
            }
            if (!attachment.depth()) drawBuffer++;
        }
        if (clearMask != 0) {
            // One glClear covers depth and stencil; color attachments were cleared one by one.
            GL11C.glClear(clearMask);
        }
        // Stash the active framebuffer for later cleanup
        activeFbo.set(fbo);
    }

    /**
     * Holds the FBO made by the last executed begin-pass command, or null when none is open; the
     * end-pass command deletes it and sets it back to null.
     */
    private final AtomicReference<Integer> activeFbo = new AtomicReference<>();
    /**
     * Program and vertex stride from the last replayed pipeline bind. Uniform commands look up
     * locations in currentProgram and vertex buffer commands use currentStride; both are zero
     * until a pipeline is bound.
     */
    private int currentProgram;
    private int currentStride;

    @Override
    public void endRenderPass() {
        requireRecording();
        if (!inPass) {
            throw new IllegalStateException("Cannot end a render pass that is not open");
        }
        inPass = false;
        // Deletes the pass FBO and returns drawing to the default framebuffer; with a null entry
        // it only rebinds zero.
        commands.add(() -> {
            Integer fbo = activeFbo.get();
            if (fbo != null) {
                GL30C.glDeleteFramebuffers(fbo);
                activeFbo.set(null);
            }
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
        });
    }

    @Override
    public void bindPipeline(GfxGraphicsPipeline pipeline) {
        requireRecording();
        GLGraphicsPipeline glPipeline = (GLGraphicsPipeline) pipeline;
        GfxGraphicsState state = glPipeline.state();
        commands.add(() -> {
            // glUseProgram runs on every bind, but the location cache is dropped only when the
            // program actually changes, so rebinding the same pipeline keeps the cached locations.
            GL20C.glUseProgram(glPipeline.program());
            if (currentProgram != glPipeline.program()) {
                // Cached uniform locations belong to the previously bound program
                uniformLocations.clear();
            }
            currentProgram = glPipeline.program();
            currentStride = glPipeline.vertexLayout().stride();
            GL30C.glBindVertexArray(glPipeline.vao());
            // Apply state
            applyState(state);
        });
    }

    @Override
    public void bindTexture(int unit, GfxTexture texture, GfxSampler sampler) {
        requireRecording();
        GLTexture glTexture = (GLTexture) texture;
        GLSampler glSampler = (GLSampler) sampler;
        commands.add(() -> {
            // Texture and sampler go to the same unit, and the unit index is added to TEXTURE0, so
            // unit 3 selects TEXTURE3.
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
            GL11C.glBindTexture(glTexture.textureTarget(), glTexture.handle());
            GL33C.glBindSampler(unit, glSampler.handle());
        });
    }

    @Override
    public void setUniform1f(String name, float value) {
        requireRecording();
        commands.add(() -> {
            // A location of -1, meaning the program has no active uniform of that name, turns the
            // set into a silent no-op.
            int loc = uniformLocation(name);
            if (loc >= 0) GL20C.glUniform1f(loc, value);
        });
    }

    @Override
    public void setUniform2f(String name, float x, float y) {
        requireRecording();
        commands.add(() -> {
            int loc = uniformLocation(name);
            if (loc >= 0) GL20C.glUniform2f(loc, x, y);
        });
    }

    @Override
    public void setUniform3f(String name, float x, float y, float z) {
        requireRecording();
        commands.add(() -> {
            int loc = uniformLocation(name);
            if (loc >= 0) GL20C.glUniform3f(loc, x, y, z);
        });
    }

    @Override
    public void setUniform4f(String name, float x, float y, float z, float w) {
        requireRecording();
        commands.add(() -> {
            int loc = uniformLocation(name);
            if (loc >= 0) GL20C.glUniform4f(loc, x, y, z, w);
        });
    }

    @Override
    public void setUniformMat4(String name, float[] values) {
        requireRecording();
        // Copied now, so changes to the caller's array after recording do not reach the upload.
        float[] copy = values.clone();
        commands.add(() -> {
            int loc = uniformLocation(name);
            if (loc >= 0) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    GL20C.glUniformMatrix4fv(loc, false, stack.floats(copy));
                }
            }
        });
    }

    /**
     * Maps uniform names to locations in currentProgram. Misses, including -1 results, are cached
     * too, so an absent name costs one query per program.
     */
    private final Map<String, Integer> uniformLocations = new HashMap<>();

    private int uniformLocation(String name) {
        Integer cached = uniformLocations.get(name);
        if (cached != null) {
            return cached;
        }
        int loc = GL20C.glGetUniformLocation(currentProgram, name);
        uniformLocations.put(name, loc);
        return loc;
    }

    /**
     * Each of these settings is written on every call, so none of them carries over from a
     * previous pipeline. Blending always uses source alpha over one minus source alpha, and any
     * cull mode other than NONE and BACK culls front faces.
     */
    private static void applyState(GfxGraphicsState state) {
        if (state.depthTestEnabled()) {
            GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        } else {
            GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        }
        GL11C.glDepthMask(state.depthWriteEnabled());
        if (state.blendingEnabled()) {
            GL11C.glEnable(GL11C.GL_BLEND);
            GL11C.glBlendFunc(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GL11C.glDisable(GL11C.GL_BLEND);
        }
        if (state.cullMode() == GfxCullMode.NONE) {
            GL11C.glDisable(GL11C.GL_CULL_FACE);
        } else {
            GL11C.glEnable(GL11C.GL_CULL_FACE);
            GL11C.glCullFace(state.cullMode() == GfxCullMode.BACK ? GL11C.GL_BACK : GL11C.GL_FRONT);
        }
    }

    @Override
    public void setViewport(GfxViewport viewport) {
        requireRecording();
        // The int casts truncate fractional values, so an x of 10.7 becomes 10.
        commands.add(() -> GL11C.glViewport((int) viewport.x(), (int) viewport.y(), (int) viewport.width(), (int) viewport.height()));
    }

    @Override
    public void bindVertexBuffer(int slot, GfxBuffer buffer) {
        requireRecording();
        GLBuffer glBuffer = (GLBuffer) buffer;
        // Attaches the buffer to the bound VAO's binding point, with the bound pipeline's stride.
        commands.add(() -> GL43C.glBindVertexBuffer(slot, glBuffer.handle(), 0L, currentStride));
    }

    @Override
    public void bindIndexBuffer(GfxBuffer buffer) {
        requireRecording();
        GLBuffer glBuffer = (GLBuffer) buffer;
        // The buffer binds at its own target, which is the element array target only if it was
        // created with the INDEX flag; while a vertex array is bound, that binding is stored in
        // it.
        commands.add(() -> GL15C.glBindBuffer(glBuffer.target(), glBuffer.handle()));
    }

    @Override
    public void draw(int vertexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        // instanceCount instances, each starting at vertex zero.
        commands.add(() -> GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, vertexCount, instanceCount));
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        // Indices are read as 32-bit unsigned ints from the start of the bound index buffer and
        // drawn as triangle lists.
        commands.add(() -> GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, indexCount, GL11C.GL_UNSIGNED_INT, 0L, instanceCount));
    }

    @Override
    public void drawIndexedInstanced(int indexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        commands.add(() -> GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, indexCount, GL11C.GL_UNSIGNED_INT, 0L, instanceCount));
    }

    @Override
    public void drawIndexedIndirect(GfxBuffer indirectBuffer, long offset, int drawCount, long stride) {
        requireRecording();
        requireInPass();
        GLBuffer glBuffer = (GLBuffer) indirectBuffer;
        commands.add(() -> {
            GL40C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, glBuffer.handle());
            // Command i of drawCount is read at offset plus i times stride bytes, and a stride of
            // 0 means tightly packed 20-byte commands; the long stride is narrowed to int.
            GL43C.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_INT, offset, drawCount, (int) stride);
        });
    }

    private void requireRecording() {
        device.checkNotDestroyed();
        if (!recording) {
            throw new IllegalStateException("Command buffer is not recording");
        }
    }

    private void requireInPass() {
        // Checks only the recorded pass state, with no device check; every draw method calls
        // requireRecording first, which does that check.
        if (!inPass) {
            throw new IllegalStateException("Draw commands require an open render pass");
        }
    }

    int commandCount() {
        return commands.size();
    }
}
