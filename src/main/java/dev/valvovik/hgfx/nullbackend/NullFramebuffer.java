/*
 * Holds a fixed list of texture attachments, with no tracking or reference counting by the device.
 */
package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxTexture;

public final class NullFramebuffer implements GfxFramebuffer {

    private final GfxTexture[] attachments;

    NullFramebuffer(GfxTexture[] attachments) {
        // Cloned, so replacing entries in the caller's array later does not change the
        // attachments.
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
