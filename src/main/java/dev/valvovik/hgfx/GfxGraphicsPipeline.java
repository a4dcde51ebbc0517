package dev.valvovik.hgfx;

/**
 * Rendering pipeline object composed of shader modules and fixed‑function state.
 */
public interface GfxGraphicsPipeline extends RefCounted {
    /** The vertex input layout this pipeline expects. */
    GfxVertexLayout vertexLayout();

    /** The fixed‑function state baked into this pipeline. */
    GfxGraphicsState state();
}
