/*
 * Creates every null-backend object and keeps a map of the live ref-counted ones, so tests can
 * find leaks. Each NullResource takes an id from nextId() and registers itself through track() in
 * its constructor, and untracks itself when its last reference is released. Every factory method
 * first calls checkNotDestroyed. destroy() then sets the destroyed flag, force-frees whatever is
 * still in the map, and makes any later create or destroy call throw.
 */
package dev.valvovik.hgfx.nullbackend;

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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link GfxDevice} that performs no GPU work and retains all resource
 * state in memory so behavior can be asserted on in tests.
 *
 * <p>Tracks creation/destruction of every resource it hands out and reports
 * minimal capabilities.</p>
 */
public final class NullDevice implements GfxDevice {

    private final NullGfxBackend backend;
    /**
     * Starts at 1, so the first resource gets id 1 and the ids that follow count up from there.
     */
    private final AtomicLong idCounter = new AtomicLong(1);
    /**
     * Only NullResource subclasses are stored here (buffers, textures, samplers, shader modules,
     * pipelines and fences). Queues, swapchains and framebuffers are not counted.
     */
    private final Map<Long, NullResource> liveResources = new ConcurrentHashMap<>();
    private boolean destroyed;

    NullDevice(NullGfxBackend backend) {
        this.backend = backend;
    }

    long nextId() { return idCounter.getAndIncrement(); }

    void track(NullResource resource) { liveResources.put(resource.id(), resource); }

    void untrack(NullResource resource) { liveResources.remove(resource.id()); }

    @Override public String backendName() { return backend.name(); }

    @Override public GfxCapabilities capabilities() { return GfxCapabilities.minimal(); }

    @Override
    public GfxCommandQueue createCommandQueue() {
        checkNotDestroyed();
        return new NullCommandQueue(this);
    }

    @Override
    public GfxSwapchain createSwapchain(GfxSwapchainInfo info) {
        checkNotDestroyed();
        // Swapchains and framebuffers are not NullResources, so they never appear in
        // liveResourceCount().
        return new NullSwapchain(info);
    }

    @Override
    public GfxBuffer createBuffer(GfxBufferInfo info) {
        checkNotDestroyed();
        return new NullBuffer(this, info);
    }

    @Override
    public GfxTexture createTexture(GfxTextureInfo info) {
        checkNotDestroyed();
        return new NullTexture(this, info);
    }

    @Override
    public GfxSampler createSampler(GfxSamplerInfo info) {
        checkNotDestroyed();
        return new NullSampler(this, info);
    }

    @Override
    public GfxShaderModule createShaderModule(String source, GfxShaderStage stage) {
        checkNotDestroyed();
        // A null or whitespace-only source fails like a compile error, with an empty log; any
        // other text is accepted without being parsed.
        if (source == null || source.isBlank()) {
            throw new GfxShaderCompileException("Shader source is empty", "", stage);
        }
        return new NullShaderModule(this, source, stage);
    }

    @Override
    public GfxGraphicsPipeline createGraphicsPipeline(GfxShaderModule vertexShader,
                                                      GfxShaderModule fragmentShader,
                                                      GfxVertexLayout vertexLayout,
                                                      GfxGraphicsState state) {
        checkNotDestroyed();
        // The argument order is fixed: the vertex stage must come first and the fragment stage
        // second, otherwise the call throws before any pipeline is built or any shader reference
        // is taken.
        if (vertexShader.stage() != GfxShaderStage.VERTEX) {
            throw new IllegalArgumentException("First shader must be a vertex shader");
        }
        if (fragmentShader.stage() != GfxShaderStage.FRAGMENT) {
            throw new IllegalArgumentException("Second shader must be a fragment shader");
        }
        return new NullGraphicsPipeline(this, vertexShader, fragmentShader, vertexLayout, state);
    }

    @Override
    public GfxFence createFence() {
        checkNotDestroyed();
        return new NullFence(this);
    }

    @Override
    public GfxFramebuffer createFramebuffer(GfxTexture[] attachments) {
        checkNotDestroyed();
        return new NullFramebuffer(attachments);
    }

    @Override
    public void waitIdle() {
        checkNotDestroyed();
    }

    void checkNotDestroyed() {
        if (destroyed) {
            throw new IllegalStateException("Device has been destroyed");
        }
    }

    @Override
    public void destroy() {
        // Checking before setting the flag makes a second destroy() throw instead of repeating the
        // cleanup.
        checkNotDestroyed();
        destroyed = true;
        // Free any resources the caller did not release.
        liveResources.values().forEach(NullResource::forceFree);
        // Clearing after the loop empties the map, so liveResourceCount() reads 0 once destroy()
        // returns.
        liveResources.clear();
    }

    /** Test access: number of resources still alive (leak detection). */
    public int liveResourceCount() {
        // Counts resources created and not yet fully released, for example 1 after creating a
        // buffer and 0 once its single reference is released.
        return liveResources.size();
    }
}
