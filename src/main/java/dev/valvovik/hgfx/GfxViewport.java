package dev.valvovik.hgfx;

/**
 * Screen-space viewport rectangle and depth range.
 *
 * @param x       left edge in pixels
 * @param y       y origin in pixels
 * @param width   width in pixels
 * @param height  height in pixels
 * @param minDepth minimum normalized depth
 * @param maxDepth maximum normalized depth
 */
public record GfxViewport(
        float x,
        float y,
        float width,
        float height,
        float minDepth,
        float maxDepth
) {
    /** Convenience constructor for a viewport with the standard 0..1 depth range. */
    public static GfxViewport of(float x, float y, float width, float height) {
        // The depth range is 0..1 from near to far, which matches the default depth clear of 1 in
        // GfxClearValue.color.
        return new GfxViewport(x, y, width, height, 0f, 1f);
    }
}
