package dev.valvovik.hgfx;

/**
 * All static parameters needed to create a {@link GfxTexture}.
 *
 * @param width       pixel width of mip level 0
 * @param height      pixel height of mip level 0
 * @param format      pixel layout and precision
 * @param usage       bitmask built from {@link GfxTextureUsage} flags
 * @param mipLevels   total number of mip levels (1 for no mipmapping)
 * @param sampleCount MSAA sample count (1 for no multisampling)
 */
public record GfxTextureInfo(
        int width,
        int height,
        GfxFormat format,
        int usage,
        int mipLevels,
        int sampleCount
) {
    public GfxTextureInfo {
        // The size appears in the message, e.g. "0x600", so it is clear which axis failed.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Texture dimensions must be positive: " + width + "x" + height);
        }
        // At least one GfxTextureUsage bit is required; the bit combination is not validated.
        if (usage == 0) {
            throw new IllegalArgumentException("Texture usage flags must not be empty");
        }
        // A value of 1 means the base level only; there is no upper bound relative to the texture
        // size.
        if (mipLevels <= 0) {
            throw new IllegalArgumentException("Texture must have at least one mip level");
        }
        // A count of 1 means no multisampling. No power-of-two check or check against maxSamples
        // is made.
        if (sampleCount <= 0) {
            throw new IllegalArgumentException("Sample count must be positive");
        }
    }

    /** Convenience factory for single-mip, single-sample textures. */
    public static GfxTextureInfo of(int width, int height, GfxFormat format, int usage) {
        // One mip level and a sample count of 1 keep textures from this factory compatible with
        // the bilinearClamped sampler.
        return new GfxTextureInfo(width, height, format, usage, 1, 1);
    }

    /** True if this info is intended as a depth/stencil render target. */
    public boolean isDepthTarget() {
        return GfxTextureUsage.isSet(usage, GfxTextureUsage.DEPTH_TARGET);
    }
}
