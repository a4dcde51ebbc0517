/*
 * Builds and owns the engine's GPU resource managers, wiring one GpuMemoryManager into both the
 * buffer and texture managers so their allocations share a single budget. Construction runs in
 * dependency order: memory before buffers and textures, buffers before meshes, and shaders before
 * pipelines. close tears them down in reverse order, so pipelines go before shaders and meshes
 * before buffers. stats gathers counts from every manager into one ResourceStats.
 */
package dev.valvovik.engine.resource;

import dev.valvovik.engine.memory.GpuMemoryManager;
import dev.valvovik.engine.mesh.MeshManager;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.shader.ShaderManager;
import dev.valvovik.engine.shader.ShaderSourceLoader;
import dev.valvovik.engine.upload.UploadScheduler;
import dev.valvovik.hgfx.GfxDevice;

import java.util.Objects;

/**
 * Owns the lifetime of every GPU-bound resource in the engine: buffers (via
 * {@link BufferManager}), textures, meshes, shaders, pipelines and uploads.
 * GpuMemoryManager is shared by the buffer and texture managers for budget tracking.
 */
public final class ResourceManager implements AutoCloseable {

    private final GpuMemoryManager memory;
    private final GfxDevice device;
    private final BufferManager buffers;
    private final TextureManager textures;
    private final MeshManager meshes;
    private final ShaderManager shaders;
    private final PipelineManager pipelines;
    private final UploadScheduler uploads;

    private boolean closed;

    public ResourceManager(GfxDevice device, ShaderSourceLoader shaderSourceLoader, int bufferPoolCapacity) {
        this.device = Objects.requireNonNull(device, "device");
        // The loader is only handed on to ShaderManager, but it is null-checked here so that a
        // null fails at construction.
        Objects.requireNonNull(shaderSourceLoader, "shaderSourceLoader");
        this.memory = new GpuMemoryManager();
        // bufferPoolCapacity becomes the BufferPool's cap on cached buffers for each
        // size-and-usage pair; a recycled buffer beyond that cap is freed and released.
        this.buffers = new BufferManager(device, memory, bufferPoolCapacity);
        this.textures = new TextureManager(device, memory);
        this.meshes = new MeshManager(buffers);
        this.shaders = new ShaderManager(device, shaderSourceLoader);
        this.pipelines = new PipelineManager(device, shaders);
        this.uploads = new UploadScheduler();
    }

    /**
     * These accessors still work after close; only stats checks the closed flag.
     */
    public GpuMemoryManager memory() { return memory; }
    public GfxDevice device() { return device; }
    public BufferManager buffers() { return buffers; }
    public TextureManager textures() { return textures; }
    public MeshManager meshes() { return meshes; }
    public ShaderManager shaders() { return shaders; }
    public PipelineManager pipelines() { return pipelines; }
    public UploadScheduler uploads() { return uploads; }

    public ResourceStats stats() {
        checkOpen();
        return new ResourceStats(memory.stats(),
                buffers.pooledCount(),
                buffers.liveCount(),
                textures.liveCount(),
                meshes.liveCount(),
                shaders.cachedModuleCount(),
                pipelines.cachedCount());
    }

    @Override
    public void close() {
        // A second close returns at once, so no manager is closed twice.
        if (closed) return;
        closed = true;
        uploads.close();
        pipelines.close();
        shaders.close();
        meshes.close();
        textures.close();
        buffers.close();
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("ResourceManager has been closed");
    }
}
