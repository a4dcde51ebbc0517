package dev.valvovik.hgfx;

/**
 * Owns a platform‑specific present surface.
 *
 * <p>Frames are pushed to the display via {@link GfxCommandQueue#present}.</p>
 */
public interface GfxSwapchain {
    /** Current swapchain configuration. */
    GfxSwapchainInfo info();

    /** Notify the swapchain that the backing window/surface has been resized. */
    void resize(int width, int height);
}
