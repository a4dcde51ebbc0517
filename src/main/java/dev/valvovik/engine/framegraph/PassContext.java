package dev.valvovik.engine.framegraph;

import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxTexture;

import java.util.Map;

/// Per-pass view handed to a [PassExecutor].
public final class PassContext {

    private final FrameGraphPass pass;
    private final GfxCommandBuffer commands;
    private final GfxFramebuffer framebuffer;
    private final Map<FrameGraphResource, GfxTexture> resolvedTextures;
    private final int frameIndex;

    PassContext(FrameGraphPass pass,
                GfxCommandBuffer commands,
                GfxFramebuffer framebuffer,
                Map<FrameGraphResource, GfxTexture> resolvedTextures,
                int frameIndex) {
        this.pass = pass;
        this.commands = commands;
        this.framebuffer = framebuffer;
        // This is the whole frame's map, shared with the graph and not filtered to this pass.
        // texture() therefore succeeds for any transient or import used anywhere in the frame.
        this.resolvedTextures = resolvedTextures;
        // This is the count of executes completed before this one, starting at 0.
        this.frameIndex = frameIndex;
    }

    /// The compiled pass being executed.
    public FrameGraphPass pass() {
        return pass;
    }

    /// The command buffer recording the whole frame. The render pass is already begun;
    /// issue draws here and do NOT begin/end render passes or submit from the executor.
    public GfxCommandBuffer commands() {
        return commands;
    }

    /// The framebuffer bound as the pass attachments.
    public GfxFramebuffer framebuffer() {
        return framebuffer;
    }

    /// The frame index counter when the graph was executed.
    public int frameIndex() {
        return frameIndex;
    }

    /// Resolves a transient or imported resource to its backing texture.
    ///
    /// @param resource a transient or imported resource handle
    /// @return the backing texture
    public GfxTexture texture(FrameGraphResource resource) {
        GfxTexture texture = resolvedTextures.get(resource);
        if (texture == null) {
            throw new IllegalArgumentException(
                    "Resource " + resource + " is not part of pass " + pass.name());
        }
        return texture;
    }
}
