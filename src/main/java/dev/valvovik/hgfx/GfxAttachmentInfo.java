package dev.valvovik.hgfx;

/**
 * Render target attachment configuration for a render pass.
 *
 * <p>An attachment with {@link #depth()} set is treated as the depth/stencil
 * attachment; all others are color attachments.</p>
 *
 * @param format       pixel format of the attachment texture
 * @param loadOp       what to do with existing contents at pass start
 * @param storeOp      whether to store the results at pass end
 * @param clear        clear value for the attachment
 * @param depth        whether this is a depth/stencil attachment
 */
public record GfxAttachmentInfo(
        GfxFormat format,
        GfxLoadOp loadOp,
        GfxStoreOp storeOp,
        GfxClearValue clear,
        boolean depth
) {
    /** Convenience factory for a color attachment. */
    public static GfxAttachmentInfo color(
            GfxFormat format, GfxLoadOp loadOp, GfxStoreOp storeOp, GfxClearValue clear) {
        // Color attachments always carry depth=false, so they never count toward the render pass
        // limit of one depth attachment.
        return new GfxAttachmentInfo(format, loadOp, storeOp, clear, false);
    }

    /** Convenience factory for a depth/stencil attachment. */
    public static GfxAttachmentInfo depth(
            GfxFormat format, GfxLoadOp loadOp, GfxStoreOp storeOp, float depthClear) {
        // The stencil clear is fixed at 0 here; callers who need another stencil value must use
        // the canonical constructor with GfxClearValue.depthStencil.
        return new GfxAttachmentInfo(format, loadOp, storeOp,
                GfxClearValue.depthStencil(depthClear, 0), true);
    }
}
