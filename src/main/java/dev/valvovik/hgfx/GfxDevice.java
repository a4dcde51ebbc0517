package dev.valvovik.hgfx;

/**
 * Central factory and lifetime manager for all GFX resources.
 *
 * <p>Each instance is created by a {@link GfxBackend} implementation.</p>
 */
public interface GfxDevice {
    /** Backend name token. */
    String backendName();

    /** Snapshot of this backend's feature set. */
    GfxCapabilities capabilities();

    // ─── Queue ────────────────────────────────────────────────────────────

    /** Create a queue for command submission. */
    GfxCommandQueue createCommandQueue();

    // ─── Swapchain ─────────────────────────────────────────────────────────

    /** Create a window surface swapchain for presenting rendered frames. */
    GfxSwapchain createSwapchain(GfxSwapchainInfo info);

    // ─── Resources ────────────────────────────────────────────────────────

    /** Allocate a raw GPU buffer. */
    GfxBuffer createBuffer(GfxBufferInfo info);

    /** Allocate an image/texture resource. */
    GfxTexture createTexture(GfxTextureInfo info);

    /** Create a sampler object. */
    GfxSampler createSampler(GfxSamplerInfo info);

    // ─── Shader / pipeline ────────────────────────────────────────────────

    /**
     * Create a shader module from source code for the given stage.
     */
    GfxShaderModule createShaderModule(String source, GfxShaderStage stage);

    /**
     * Build a complete graphics pipeline from compiled shader modules.
     *
     * @param vertex   compiled vertex‑stage module
     * @param fragment compiled fragment‑stage module
     * @param layout   vertex buffer layout for attribute fetching
     * @param state    fixed‑function state description
     */
    GfxGraphicsPipeline createGraphicsPipeline(
            GfxShaderModule vertex,
            GfxShaderModule fragment,
            GfxVertexLayout layout,
            GfxGraphicsState state
    );

    // ─── Synchronization ─────────────────────────────────────────────────

    /** Create a CPU‑GPU synchronization fence. */
    GfxFence createFence();

    // ─── Framebuffer / render pass ────────────────────────────────────────

    /** Create a framebuffer for a fixed set of attachment textures. */
    GfxFramebuffer createFramebuffer(GfxTexture[] attachments);

    // ─── Device management ────────────────────────────────────────────────

    /** Block until all submitted work is complete. */
    void waitIdle();

    /** Destroy the device. */
    void destroy();
}
