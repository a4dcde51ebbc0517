package dev.valvovik.engine.shader;

import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Owns shader module lifecycles for a device: resolves includes, creates
 * modules, and caches them so identical (name, stage, source) combinations
 * share a module.
 *
 * <p>Hot reload is change-detection based: {@link #reload()} re-resolves every
 * tracked shader and recompiles only those whose resolved source changed.
 * Recompiled pipelines are the caller's responsibility — the listener receives
 * a {@link ShaderReloadEvent} when any module was recompiled.
 */
public final class ShaderManager implements AutoCloseable {

    /**
     * The content hash is part of the key, so edited source gets a new module instead of reusing
     * the stale one.
     */
    private record CacheKey(String name, GfxShaderStage stage, int contentHash) {}

    private final GfxDevice device;
    private final ShaderIncludeResolver resolver;
    private final Map<CacheKey, GfxShaderModule> cache = new HashMap<>();
    private final Map<CacheKey, ResolvedShaderSource> lastResolved = new HashMap<>();
    private Consumer<ShaderReloadEvent> reloadListener;
    private boolean closed;

    public ShaderManager(GfxDevice device, ShaderSourceLoader loader) {
        this.device = Objects.requireNonNull(device, "device");
        this.resolver = new ShaderIncludeResolver(Objects.requireNonNull(loader, "loader"));
    }

    public void setReloadListener(Consumer<ShaderReloadEvent> listener) {
        this.reloadListener = listener;
    }

    /**
     * Returns the shader module for the given entry and stage, compiling it on
     * first use and reusing the cached module afterwards.
     */
    public GfxShaderModule get(String name, GfxShaderStage stage) {
        checkOpen();
        // Every get call re-resolves all includes, even on a cache hit.
        ResolvedShaderSource resolved = resolver.resolve(name);
        CacheKey key = new CacheKey(name, stage, resolved.contentHash());
        GfxShaderModule module = cache.get(key);
        if (module == null) {
            module = device.createShaderModule(resolved.resolvedSource(), stage);
            cache.put(key, module);
        }
        // Tracking entries use hash 0, one per name and stage, and record the last resolved
        // source. reload walks only these entries.
        ResolvedShaderSource previous = lastResolved.put(new CacheKey(name, stage, 0), resolved);
        // Source edited since the last get or reload: the stale module is dropped as reload drops it.
        if (previous != null && previous.contentHash() != resolved.contentHash()) {
            GfxShaderModule stale = cache.remove(new CacheKey(name, stage, previous.contentHash()));
            if (stale != null) {
                stale.release();
            }
        }
        return module;
    }

    /**
     * Re-resolves all previously requested shaders and recompiles the ones whose
     * source changed. Returns the number of modules actually recompiled.
     */
    public int reload() {
        checkOpen();
        int recompiled = 0;
        Map<CacheKey, ResolvedShaderSource> updatedResolved = new HashMap<>();

        // A shader that fails to resolve or compile ends the loop by throwing; the finally block
        // still tracks and reports the shaders recompiled before it, whose old modules are released.
        try {
            for (Map.Entry<CacheKey, ResolvedShaderSource> entry : lastResolved.entrySet()) {
                CacheKey stageKey = entry.getKey(); // contentHash slot is 0 here
                // Entries whose hash is not 0 are skipped, since only the hash-0 tracking entries are
                // keyed per name and stage.
                if (stageKey.contentHash() != 0) {
                    continue;
                }
                String name = stageKey.name();
                GfxShaderStage stage = stageKey.stage();
                ResolvedShaderSource old = entry.getValue();
                ResolvedShaderSource fresh = resolver.resolve(name);

                // Equal hashes count as unchanged, so an edit that hashes the same is not recompiled.
                if (fresh.contentHash() == old.contentHash()) {
                    continue;
                }

                CacheKey oldKey = new CacheKey(name, stage, old.contentHash());
                GfxShaderModule oldModule = cache.get(oldKey);

                CacheKey newKey = new CacheKey(name, stage, fresh.contentHash());
                // The new module is created before the old one is released, so a throwing compile
                // leaves the old module cached.
                GfxShaderModule newModule = device.createShaderModule(fresh.resolvedSource(), stage);
                cache.remove(oldKey);
                cache.put(newKey, newModule);
                if (oldModule != null) {
                    oldModule.release();
                }
                // Tracked only once its module is swapped, so a shader whose compile threw is tried
                // again by the next reload.
                updatedResolved.put(stageKey, fresh);
                recompiled++;
            }
        } finally {
            // Tracking entries are updated only after the loop, because putting into lastResolved
            // while iterating over it would break the iteration.
            lastResolved.putAll(updatedResolved);
            if (recompiled > 0 && reloadListener != null) {
                reloadListener.accept(new ShaderReloadEvent(recompiled));
            }
        }
        return recompiled;
    }

    /** Number of compiled modules currently held in the cache. */
    public int cachedModuleCount() {
        return cache.size();
    }

    @Override
    public void close() {
        // A second close does nothing.
        if (closed) {
            return;
        }
        closed = true;
        // Releases every module still cached. Modules already handed out by get become released
        // too.
        for (GfxShaderModule module : cache.values()) {
            module.release();
        }
        cache.clear();
        lastResolved.clear();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("ShaderManager has been closed");
        }
    }
}
