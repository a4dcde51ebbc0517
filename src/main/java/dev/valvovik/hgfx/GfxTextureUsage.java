package dev.valvovik.hgfx;

/**
 * Usage flags for {@link GfxTexture} creation.
 *
 * <p>Multiple flags may be OR‑ed together.</p>
 */
public enum GfxTextureUsage {
    /** Texture can be sampled in shaders. */
    SAMPLED(1 << 0),
    /** Texture content will be rewritten frequently. */
    STREAMED(1 << 1),
    /** Texture is used as a color render target. */
    RENDER_TARGET(1 << 2),
    /** Texture is used as a depth/stencil render target. */
    DEPTH_TARGET(1 << 3),
    /** Texture is bound as a storage image. */
    STORAGE(1 << 4),
    /** Texture can be used as a copy destination. */
    COPY_DST(1 << 5),
    /** Texture can be used as a copy source. */
    COPY_SRC(1 << 6);

    /**
     * The bits are disjoint single bits, e.g. SAMPLED | RENDER_TARGET = 1 | 4 = 5.
     */
    private final int bit;

    GfxTextureUsage(int bit) {
        this.bit = bit;
    }

    /** Bitmask representation of this usage flag. */
    public int bit() {
        return bit;
    }

    /** Convenience mask test over an or-ed usage bitmask. */
    public static boolean isSet(int mask, GfxTextureUsage usage) {
        // The check returns true on any overlap with the given flag's bit; a mask of 0 always
        // gives false.
        return (mask & usage.bit) != 0;
    }
}
