/*
 * Creates the backend's GL objects and records each GlResource in a map keyed by a per-device id,
 * so destroy can free whatever callers never released. Creating the device builds the blit helper
 * at once, so it needs a current GL context. Every factory first checks the destroyed flag.
 * Pipelines go through a cache that can hand back an existing pipeline, and swapchains are plain
 * data that are not tracked.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxCapabilities;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxShaderCompileException;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxSwapchainInfo;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;

public final class OpenGLDevice implements GfxDevice {

    /**
     * Ids start at 1 and grow by one per resource, so each live resource gets a distinct map key.
     */
    private final AtomicLong idCounter = new AtomicLong(1);
    /**
     * A concurrent map, so tracking and untracking from several threads leaves it consistent.
     */
    private final Map<Long, GlResource> liveResources = new ConcurrentHashMap<>();
    private final PipelineCache pipelineCache = new PipelineCache();
    private final GlBlit blit = new GlBlit();
    private boolean destroyed;

    OpenGLDevice() {}

    long nextId() { return idCounter.getAndIncrement(); }

    void track(GlResource resource) {
        liveResources.put(resource.id(), resource);
    }

    void untrack(GlResource resource) {
        liveResources.remove(resource.id());
    }

    void checkNotDestroyed() {
        if (destroyed) throw new IllegalStateException("Device has been destroyed");
    }

    @Override
    public String backendName() { return OpenGLBackend.NAME; }

    @Override
    public GfxCapabilities capabilities() {
        checkNotDestroyed();
        // glGetIntegerv writes into the first element of these one-slot arrays: the current
        // context's maximum array texture layers and maximum color texture sample count.
        int[] layers = new int[1];
        int[] samples = new int[1];
        GL11C.glGetIntegerv(GL30C.GL_MAX_ARRAY_TEXTURE_LAYERS, layers);
        GL11C.glGetIntegerv(GL32C.GL_MAX_COLOR_TEXTURE_SAMPLES, samples);
        return new GfxCapabilities(
                true,
                false,
                true,
                true,
                true,
                layers[0],
                samples[0],
                0
        );
    }

    @Override
    public GfxCommandQueue createCommandQueue() {
        checkNotDestroyed();
        return new OpenGLCommandQueue(this);
    }

    @Override
    public GfxSwapchain createSwapchain(GfxSwapchainInfo info) {
        checkNotDestroyed();
        return new GLSwapchain(info);
    }

    @Override
    public GfxBuffer createBuffer(GfxBufferInfo info) {
        checkNotDestroyed();
        return new GLBuffer(this, info);
    }

    @Override
    public GfxTexture createTexture(GfxTextureInfo info) {
        checkNotDestroyed();
        return new GLTexture(this, info);
    }

    @Override
    public GfxSampler createSampler(GfxSamplerInfo info) {
        checkNotDestroyed();
        return new GLSampler(this, info);
    }

    @Override
    public GfxShaderModule createShaderModule(String source, GfxShaderStage stage) {
        checkNotDestroyed();
        // Null or blank source fails here with an empty log, before any GL call.
        if (source == null || source.isBlank()) {
            throw new GfxShaderCompileException("Shader source is empty", "", stage);
        }
        return new GLShaderModule(this, source, stage);
    }

    @Override
    public GfxGraphicsPipeline createGraphicsPipeline(GfxShaderModule vertexShader,
                                                      GfxShaderModule fragmentShader,
                                                      GfxVertexLayout vertexLayout,
                                                      GfxGraphicsState state) {
        checkNotDestroyed();
        if (vertexShader.stage() != GfxShaderStage.VERTEX) {
            throw new IllegalArgumentException("First shader must be a vertex shader");
        }
        if (fragmentShader.stage() != GfxShaderStage.FRAGMENT) {
            throw new IllegalArgumentException("Second shader must be a fragment shader");
        }
        // The cache keys on both shader sources, the layout and the state, so an equal request
        // whose pipeline is still referenced gets that pipeline back with its count raised.
        return pipelineCache.getOrCreate(this, vertexShader, fragmentShader, vertexLayout, state);
    }

    @Override
    public GfxFence createFence() {
        checkNotDestroyed();
        return new GLFence(this);
    }

    @Override
    public GfxFramebuffer createFramebuffer(GfxTexture[] attachments) {
        checkNotDestroyed();
        return new GLFramebuffer(attachments);
    }

    @Override
    public void waitIdle() {
        checkNotDestroyed();
        GL32C.glFinish();
    }

    PipelineCache pipelineCache() { return pipelineCache; }

    GlBlit blit() { return blit; }

    @Override
    public void destroy() {
        // Setting the flag first makes a second destroy, and any later factory call, throw
        // IllegalStateException.
        checkNotDestroyed();
        destroyed = true;
        blit.dispose();
        pipelineCache.disposeAll();
        // The values are copied first because each forceFree untracks its resource and removes it
        // from the map; released resources are already gone from it and are not freed again.
        new ArrayList<>(liveResources.values()).forEach(GlResource::forceFree);
        liveResources.clear();
    }

    public int liveResourceCount() { return liveResources.size(); }

    /**
     * Returns a snapshot list, so later tracking changes do not show in it.
     */
    List<GlResource> liveResources() { return new ArrayList<>(liveResources.values()); }
}
