package dev.valvovik.engine.pipeline;

import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.util.Objects;

/**
 * Cache key for graphics pipelines: the vertex and fragment shader names, the
 * vertex layout and the {@linkplain dev.valvovik.hgfx.GfxGraphicsState
 * state}. Equal keys share one pipeline.
 */
public record PipelineKey(String vertexShader, String fragmentShader, GfxVertexLayout vertexLayout,
                          GfxGraphicsState state) {

    /**
     * Nulls are rejected up front because the key is used in a HashMap; a null component would
     * also leave nothing to build a pipeline from on a cache miss.
     */
    public PipelineKey {
        Objects.requireNonNull(vertexShader, "vertexShader");
        Objects.requireNonNull(fragmentShader, "fragmentShader");
        Objects.requireNonNull(vertexLayout, "vertexLayout");
        Objects.requireNonNull(state, "state");
    }
}
