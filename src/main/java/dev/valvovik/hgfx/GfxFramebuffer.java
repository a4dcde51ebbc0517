package dev.valvovik.hgfx;

/**
 * Render target binding set (framebuffer).
 */
public interface GfxFramebuffer {
    /** Number of attached textures. */
    int attachmentCount();

    /**
     * Returns the texture at the given attachment index.
     *
     * @param index attachment index
     * @return attached texture
     */
    GfxTexture getAttachment(int index);
}
