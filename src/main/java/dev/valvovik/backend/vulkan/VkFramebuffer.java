package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxTexture;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkFramebufferCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

final class VkFramebuffer implements GfxFramebuffer {

    private final GfxTexture[] attachments;

    VkFramebuffer(GfxTexture[] attachments) {
        // Copying the array means later changes to the caller's array do not alter the
        // attachments. The textures themselves are shared, not copied.
        this.attachments = attachments.clone();
    }

    /**
     * Creates a Vulkan framebuffer over the attachments' image views for {@code renderPass}, in the
     * order of the pass's attachments: as on OpenGL, each attachment takes the framebuffer slot at
     * its own position in the pass. The caller destroys the handle.
     */
    long create(VulkanDevice device, long renderPass, GfxRenderPassInfo pass) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer views = stack.mallocLong(pass.attachments().size());
            int slot = 0;
            for (GfxAttachmentInfo attachment : pass.attachments()) {
                views.put(((VkTexture) attachments[slot++]).view());
            }
            views.flip();
            VkFramebufferCreateInfo createInfo = VkFramebufferCreateInfo.calloc(stack);
            createInfo.sType(VK_STRUCTURE_TYPE_FRAMEBUFFER_CREATE_INFO);
            createInfo.renderPass(renderPass);
            createInfo.pAttachments(views);
            createInfo.width(pass.width());
            createInfo.height(pass.height());
            createInfo.layers(1);
            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(vkCreateFramebuffer(device.device(), createInfo, null, buf), "vkCreateFramebuffer");
            return buf.get(0);
        }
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
