package dev.valvovik.hgfx;

/**
 * Texture and renderbuffer format identifiers.
 *
 * <p>Each value encodes the exact channel layout and precision.</p>
 */
public enum GfxFormat {
    /** Single 8‑bit unsigned‑normalized channel (red). */
    R8_UNORM,
    /** Two 8‑bit unsigned‑normalized channels (red, green). */
    RG8_UNORM,
    /** Four 8‑bit unsigned‑normalized channels (RGBA). */
    RGBA8_UNORM,
    /** Four 8‑bit unsigned‑normalized sRGB channels. */
    RGBA8_SRGB,
    /** Four 32‑bit IEEE floating‑point channels. */
    RGBA32_FLOAT,
    /** Four 16‑bit IEEE floating‑point channels (half‑precision). */
    RGBA16_FLOAT,
    /** Two 32‑bit IEEE floating‑point channels (vertex UVs). */
    RG32_FLOAT,
    /** Three 32‑bit IEEE floating‑point channels (vertex positions). */
    RGB32_FLOAT,
    /** 24‑bit depth + 8‑bit stencil combined. */
    DEPTH24_STENCIL8,
    /** 32‑bit depth‑only float buffer. */
    DEPTH32_FLOAT;

    /** Returns true for formats that include a depth plane. */
    public boolean hasDepth() {
        // DEPTH24_STENCIL8 counts as both depth and stencil. isColor treats any format with either
        // plane as non-color.
        return this == DEPTH24_STENCIL8 || this == DEPTH32_FLOAT;
    }

    /** Returns true for formats that include a stencil plane. */
    public boolean hasStencil() {
        return this == DEPTH24_STENCIL8;
    }

    /** Returns true for color‑only formats. */
    public boolean isColor() {
        return !hasDepth() && !hasStencil();
    }

    /** Bytes per pixel for the underlying memory layout. */
    public int bytesPerPixel() {
        // The switch must stay exhaustive; adding a constant without a case here stops
        // compilation. DEPTH24_STENCIL8 packs into 4 bytes (24+8 bits). RGBA16_FLOAT is 4×2 = 8,
        // and RGBA32_FLOAT is 4×4 = 16.
        return switch (this) {
            case R8_UNORM -> 1;
            case RG8_UNORM -> 2;
            case RGBA8_UNORM, RGBA8_SRGB, DEPTH24_STENCIL8, DEPTH32_FLOAT -> 4;
            case RGBA32_FLOAT -> 16;
            case RGBA16_FLOAT, RG32_FLOAT -> 8;
            case RGB32_FLOAT -> 12;
        };
    }
}
