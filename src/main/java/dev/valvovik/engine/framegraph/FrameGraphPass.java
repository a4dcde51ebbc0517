package dev.valvovik.engine.framegraph;

import dev.valvovik.hgfx.GfxTextureInfo;

import java.util.List;

/// A single render pass declared by the frame graph.
///
/// Carries its read and write lists and a [PassExecutor] callback.
public final class FrameGraphPass {

    private final String name;
    private final List<FrameGraphResource> reads;
    private final List<FrameGraphResource> writes;
    private final GfxTextureInfo outputInfo;
    private final int width;
    private final int height;
    private final PassExecutor executor;

    FrameGraphPass(String name,
                   List<FrameGraphResource> reads,
                   List<FrameGraphResource> writes,
                   GfxTextureInfo outputInfo,
                   int width,
                   int height,
                   PassExecutor executor) {
        this.name = name;
        // Defensive immutable copies mean that changing the caller's lists after declaration does
        // not affect ordering or attachments. List.copyOf rejects null elements.
        this.reads = List.copyOf(reads);
        // The order of writes fixes the attachment and framebuffer slot order at execution.
        this.writes = List.copyOf(writes);
        // This is taken from the first write at declaration time, and null when there are no
        // writes.
        this.outputInfo = outputInfo;
        // width and height are not checked against the attachment sizes here.
        this.width = width;
        this.height = height;
        this.executor = executor;
    }

    /// @return the pass name
    public String name() {
        return name;
    }

    /// @return the resources the pass reads
    public List<FrameGraphResource> reads() {
        return reads;
    }

    /// @return the resources the pass writes (its framebuffer attachments)
    public List<FrameGraphResource> writes() {
        return writes;
    }

    /// The metadata of the primary write resource, or `null` for a pass with no writes.
    ///
    /// @return the primary write resource metadata if available
    public GfxTextureInfo outputInfo() {
        return outputInfo;
    }

    /// @return the render pass width
    public int width() {
        return width;
    }

    /// @return the render pass height
    public int height() {
        return height;
    }

    /// @return the executor callback invoked for this pass
    public PassExecutor executor() {
        return executor;
    }

    @Override
    public String toString() {
        return "FrameGraphPass(" + name + ")";
    }
}
