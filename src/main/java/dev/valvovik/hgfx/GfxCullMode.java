package dev.valvovik.hgfx;

/**
 * Face culling mode.
 */
public enum GfxCullMode {
    /** No faces are culled. */
    NONE,
    /** Cull back faces. */
    BACK,
    /** Cull front faces. */
    FRONT
}
