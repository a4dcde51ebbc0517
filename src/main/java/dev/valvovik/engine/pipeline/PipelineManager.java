package dev.valvovik.engine.pipeline;

import dev.valvovik.engine.shader.ShaderManager;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxShaderStage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Caches {@link GfxGraphicsPipeline}s by {@link PipelineKey}. Pipelines are
 * built once and reused; renderers ask for a pipeline per frame and the
 * manager hands back the cached object.
 *
 * <p>The manager pulls the vertex and fragment shaders from the
 * {@link ShaderManager} by name.
 *
 * <p>Not thread-safe. {@link #close()} releases all cached pipelines.
 */
public final class PipelineManager implements AutoCloseable {

    private final GfxDevice device;
    private final ShaderManager shaders;
    private final Map<PipelineKey, GfxGraphicsPipeline> cache = new HashMap<>();
    private boolean closed;

    public PipelineManager(GfxDevice device, ShaderManager shaders) {
        this.device = Objects.requireNonNull(device, "device");
        this.shaders = Objects.requireNonNull(shaders, "shaders");
    }

    /**
     * Gets or creates the pipeline for {@code key}. The first call for a given
     * key builds the pipeline via the device; subsequent calls return the
     * cached instance.
     */
    public GfxGraphicsPipeline get(PipelineKey key) {
        // Throws IllegalStateException once closed, so no pipeline is created after close has
        // released the cache.
        checkOpen();
        GfxGraphicsPipeline pipeline = cache.get(key);
        // Only a miss reaches the device; the shaders are looked up by name and stage, and the
        // result is stored so equal keys get the same instance.
        if (pipeline == null) {
            pipeline = device.createGraphicsPipeline(shaders.get(key.vertexShader(), GfxShaderStage.VERTEX),
                    shaders.get(key.fragmentShader(), GfxShaderStage.FRAGMENT), key.vertexLayout(), key.state());
            cache.put(key, pipeline);
        }
        return pipeline;
    }

    /** Number of pipelines currently cached. */
    public int cachedCount() {
        return cache.size();
    }

    @Override
    public void close() {
        // Idempotent: a second close returns here instead of releasing pipelines twice.
        if (closed) {
            return;
        }
        // Set before releasing so a later get fails through checkOpen rather than refilling the
        // cache.
        closed = true;
        for (GfxGraphicsPipeline pipeline : cache.values()) {
            pipeline.release();
        }
        // Clearing keeps cachedCount at zero after close and drops references to released
        // pipelines.
        cache.clear();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("PipelineManager has been closed");
        }
    }
}
