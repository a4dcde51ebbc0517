package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Shares one pipeline among requests with equal shader sources, vertex layout and graphics state.
 * All access is synchronized on the cache.
 */
final class PipelineCache {

    private record Key(String vertexSource, String fragmentSource,
                       GfxVertexLayout layout, GfxGraphicsState state) {
        /**
         * Layout and state must be non-null. A null source is allowed and compares equal to
         * another null.
         */
        Key {
            layout = Objects.requireNonNull(layout);
            state = Objects.requireNonNull(state);
        }
    }

    private final Map<Key, GLGraphicsPipeline> cache = new HashMap<>();

    synchronized GfxGraphicsPipeline getOrCreate(OpenGLDevice device,
                                                 GfxShaderModule vertexShader,
                                                 GfxShaderModule fragmentShader,
                                                 GfxVertexLayout vertexLayout,
                                                 GfxGraphicsState state) {
        // Keyed by source text, not module identity, so separate modules built from the same text
        // share a pipeline.
        Key key = new Key(vertexShader.source(), fragmentShader.source(), vertexLayout, state);
        GLGraphicsPipeline existing = cache.get(key);
        // A pipeline whose last reference was released has been freed, so it is built again.
        if (existing != null && existing.refCount() > 0) {
            // A hit adds a reference, and each caller releases its own.
            existing.acquire();
            return existing;
        }
        GLGraphicsPipeline created = new GLGraphicsPipeline(device, vertexShader, fragmentShader, vertexLayout, state);
        cache.put(key, created);
        return created;
    }

    synchronized void disposeAll() {
        // Force-frees every cached pipeline still referenced, whatever its count (one whose last
        // release freed it is not freed again), then empties the cache.
        for (GLGraphicsPipeline pipeline : new ArrayList<>(cache.values())) {
            if (pipeline.refCount() > 0) pipeline.forceFree();
        }
        cache.clear();
    }

    synchronized int size() { return cache.size(); }
}
