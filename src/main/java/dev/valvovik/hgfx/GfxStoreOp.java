package dev.valvovik.hgfx;

/**
 * How an attachment should be stored or discarded at the end of a render pass.
 */
public enum GfxStoreOp {
    /** Retain the attachment contents after the pass ends. */
    STORE,
    /** Discard the attachment contents. */
    DONT_CARE
}
