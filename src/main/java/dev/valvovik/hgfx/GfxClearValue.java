package dev.valvovik.hgfx;

/**
 * Clear values for color and depth‑stencil attachments.
 *
 * @param r clear color red
 * @param g clear color green
 * @param b clear color blue
 * @param a clear color alpha
 * @param depth        clear depth value
 * @param stencil      clear stencil value
 */
public record GfxClearValue(
        float r,
        float g,
        float b,
        float a,
        float depth,
        int stencil
) {
    /** Convenience factory for color attachments. */
    public static GfxClearValue color(float r, float g, float b, float a) {
        // The depth clear is 1 and the stencil clear is 0 even for color values, so these fields
        // never hold uninitialised data.
        return new GfxClearValue(r, g, b, a, 1f, 0);
    }

    /** Convenience factory for depth‑stencil attachments. */
    public static GfxClearValue depthStencil(float depth, int stencil) {
        // The color channels are zeroed because a depth/stencil clear does not use them.
        return new GfxClearValue(0f, 0f, 0f, 0f, depth, stencil);
    }
}
