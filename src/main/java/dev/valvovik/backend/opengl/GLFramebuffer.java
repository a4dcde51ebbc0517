/*
 * Holds an ordered list of textures that a render pass attaches slot by slot, creating no GL
 * object itself; the array is cloned so the caller's later edits do not reach it.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxTexture;

/** OpenGL framebuffer referencing texture attachments. */
final class GLFramebuffer implements GfxFramebuffer {
    private final GfxTexture[] attachments;

    GLFramebuffer(GfxTexture[] attachments) {
        this.attachments = attachments.clone();
    }

    @Override
    public GfxTexture getAttachment(int index) {
        return attachments[index];
    }

    @Override
    public int attachmentCount() {
        return attachments.length;
    }
}
