package dev.valvovik.hgfx;

/**
 * Submission and presentation queue associated with a {@link GfxDevice}.
 *
 * <p>Command buffers are recorded independently and then submitted in batches.</p>
 */
public interface GfxCommandQueue {
    /** Create an empty command buffer. */
    GfxCommandBuffer createCommandBuffer();

    /**
     * Submit one or more command buffers for execution.
     *
     * @param buffers command buffers to execute, in order
     * @param fence   fence to signal after completion
     */
    void submit(GfxCommandBuffer[] buffers, GfxFence fence);

    /** Present the swapchain image to the display. */
    void present(GfxSwapchain swapchain);

    /**
     * Present the given offscreen color texture.
     *
     * @param source     offscreen color texture to read from
     * @param srcWidth   width of the source region to copy
     * @param srcHeight  height of the source region to copy
     */
    void present(GfxTexture source, int srcWidth, int srcHeight);

    /** Block until all previously submitted commands have completed. */
    void waitIdle();
}
