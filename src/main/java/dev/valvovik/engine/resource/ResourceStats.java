package dev.valvovik.engine.resource;

import dev.valvovik.engine.memory.GpuMemoryStats;

/** Snapshot of every resource category owned by {@link ResourceManager}. */
public record ResourceStats(
        GpuMemoryStats memory,
        int pooledBuffers,
        int liveBuffers,
        int liveTextures,
        int liveMeshes,
        int shaderModules,
        int pipelines) {
}
