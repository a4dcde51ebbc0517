package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxTexture;

final class VkFramebuffer implements GfxFramebuffer {

    private final GfxTexture[] attachments;

    VkFramebuffer(GfxTexture[] attachments) {
        // Copying the array means later changes to the caller's array do not alter the
        // attachments. The textures themselves are shared, not copied.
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
