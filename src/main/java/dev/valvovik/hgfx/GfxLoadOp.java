package dev.valvovik.hgfx;

/**
 * How an attachment should be initialized at the start of a render pass.
 */
public enum GfxLoadOp {
    /** Clear the attachment using the provided {@link GfxClearValue}. */
    CLEAR,
    /** Load (preserve) existing contents. */
    LOAD,
    /** Don't care about existing contents. */
    DONT_CARE
}
