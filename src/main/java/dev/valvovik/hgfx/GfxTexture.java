package dev.valvovik.hgfx;

/**
 * Image resource in GPU device memory.
 *
 * <p>Contents are updated via {@link #upload(int, byte[])}.</p>
 */
public interface GfxTexture extends RefCounted {
    /** Width in pixels of mip level 0. */
    int width();

    /** Height in pixels of mip level 0. */
    int height();

    /** Pixel format used for storage and binding. */
    GfxFormat format();

    /** Flags describing allowed view/usage operations (e.g. sampled, render target). */
    int usage();

    /** Number of mip levels allocated. */
    int mipLevels();

    /**
     * Upload pixel data to the specified mip level.
     */
    void upload(int mipLevel, byte[] data);
}
