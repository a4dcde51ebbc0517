package dev.valvovik.hgfx;

/**
 * Immutable description of the swapchain attached to a backend surface.
 *
 * @param width       backbuffer width in pixels
 * @param height      backbuffer height in pixels
 * @param format      backbuffer pixel format
 */
public record GfxSwapchainInfo(
        int width,
        int height,
        GfxFormat format
) {
    public GfxSwapchainInfo {
        // Zero is rejected, so a minimized or collapsed window size must not be passed through as
        // is.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Swapchain dimensions must be positive");
        }
    }
}
