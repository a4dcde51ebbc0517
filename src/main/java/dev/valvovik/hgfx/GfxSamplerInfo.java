package dev.valvovik.hgfx;

/**
 * Texture sampling parameters.
 *
 * @param minFilter     minification filter
 * @param magFilter     magnification filter
 * @param addressModeU  U‑axis address mode
 * @param addressModeV  V‑axis address mode
 * @param anisotropy    maximum anisotropy level (≥1.0)
 * @param maxLod        maximum mip level to sample from
 */
public record GfxSamplerInfo(
        GfxFilter minFilter,
        GfxFilter magFilter,
        GfxAddressMode addressModeU,
        GfxAddressMode addressModeV,
        float anisotropy,
        float maxLod
) {
    /** Min/mag filter options. */
    public enum GfxFilter {
        NEAREST,
        LINEAR,
        /** Linear with mipmap interpolation (trilinear filtering). */
        LINEAR_MIPMAP_LINEAR
    }

    /** Texture coordinate wrapping behavior. */
    public enum GfxAddressMode {
        /** Repeat the texture seamlessly. */
        REPEAT,
        /** Clamp to edge color. */
        CLAMP_TO_EDGE,
        /** Mirror‑repeat. */
        MIRRORED_REPEAT
    }

    public GfxSamplerInfo {
        // A value of 1.0 means anisotropic filtering is off; values below 1 have no meaning and
        // are rejected.
        if (anisotropy < 1.0f) {
            throw new IllegalArgumentException("Anisotropy must be >= 1.0");
        }
        // With maxLod 0, only mip level 0 is sampled, even when the filter is
        // LINEAR_MIPMAP_LINEAR.
        if (maxLod < 0.0f) {
            throw new IllegalArgumentException("Max LOD must be >= 0");
        }
    }

    /** Default linear filtering + clamp‑to‑edge, no anisotropy. */
    public static GfxSamplerInfo bilinearClamped() {
        // maxLod 0 pins sampling to the base level, which suits single-mip textures such as those
        // from GfxTextureInfo.of.
        return new GfxSamplerInfo(
                GfxFilter.LINEAR, GfxFilter.LINEAR,
                GfxAddressMode.CLAMP_TO_EDGE, GfxAddressMode.CLAMP_TO_EDGE,
                /* anisotropy */ 1.0f, /* maxLod */ 0.0f);
    }
}
