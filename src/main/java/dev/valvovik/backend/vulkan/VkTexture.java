package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxBufferUsage;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageViewCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;

/**
 * {@link GfxTexture} backed by a Vulkan {@code VkImage} and a view of all its mip levels. The
 * image is moved to the GENERAL layout once at creation and stays in it, so it can be sampled,
 * rendered to and copied without further transitions; {@link #upload} copies through a staging
 * buffer.
 */
final class VkTexture extends VkResource implements GfxTexture {

    private final GfxTextureInfo info;
    private long image;
    private long memory;
    private long view;

    VkTexture(VulkanDevice device, GfxTextureInfo info) {
        super(device);
        this.info = info;

        // Order matters: the image is created, its requirements queried, memory allocated, then
        // bound at offset 0.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageCreateInfo createInfo = VkImageCreateInfo.calloc(stack);
            createInfo.sType(VK10.VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO);
            createInfo.imageType(VK10.VK_IMAGE_TYPE_2D);
            // Depth is 1 because the image is always 2D with a single array layer.
            createInfo.extent().set(info.width(), info.height(), 1);
            createInfo.mipLevels(info.mipLevels());
            createInfo.arrayLayers(1);
            createInfo.format(VkFormat.toVk(info.format()));
            createInfo.tiling(VK10.VK_IMAGE_TILING_OPTIMAL);
            createInfo.initialLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED);
            // Usage follows the format: sampled, copyable, and a colour or depth attachment;
            // info.usage() is reported by usage() but not applied to the image.
            createInfo.usage(VK10.VK_IMAGE_USAGE_SAMPLED_BIT | VK10.VK_IMAGE_USAGE_TRANSFER_SRC_BIT
                    | VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT | (info.format().hasDepth()
                    ? VK10.VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT : VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT));
            createInfo.samples(VK10.VK_SAMPLE_COUNT_1_BIT);
            createInfo.sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE);
            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(VK10.vkCreateImage(device.device(), createInfo, null, buf), "vkCreateImage");
            image = buf.get(0);

            VkMemoryRequirements requirements = VkMemoryRequirements.malloc(stack);
            VK10.vkGetImageMemoryRequirements(device.device(), image, requirements);

            VkMemoryAllocateInfo alloc = VkMemoryAllocateInfo.calloc(stack);
            alloc.sType(VK10.VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
            alloc.allocationSize(requirements.size());
            // Memory must be device-local and match the image's memoryTypeBits, so the host cannot
            // map it directly.
            alloc.memoryTypeIndex(device.findMemoryType(stack, requirements.memoryTypeBits(),
                    VK10.VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT));
            LongBuffer mem = stack.mallocLong(1);
            // If allocation or binding throws, the image already created stays in the field, and
            // free() still releases whatever is non-zero.
            VulkanException.check(VK10.vkAllocateMemory(device.device(), alloc, null, mem), "vkAllocateMemory");
            memory = mem.get(0);
            VulkanException.check(VK10.vkBindImageMemory(device.device(), image, memory, 0L), "vkBindImageMemory");

            VkImageViewCreateInfo viewInfo = VkImageViewCreateInfo.calloc(stack);
            viewInfo.sType(VK10.VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO);
            viewInfo.image(image);
            viewInfo.viewType(VK10.VK_IMAGE_VIEW_TYPE_2D);
            viewInfo.format(createInfo.format());
            viewInfo.subresourceRange().set(aspect(), 0, info.mipLevels(), 0, 1);
            LongBuffer viewBuf = stack.mallocLong(1);
            VulkanException.check(VK10.vkCreateImageView(device.device(), viewInfo, null, viewBuf), "vkCreateImageView");
            view = viewBuf.get(0);

            VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack);
            barrier.sType(VK10.VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER);
            barrier.oldLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED);
            barrier.newLayout(VK10.VK_IMAGE_LAYOUT_GENERAL);
            barrier.srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED);
            barrier.dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED);
            barrier.image(image);
            barrier.subresourceRange(viewInfo.subresourceRange());
            device.submitOnce(commands -> VK10.vkCmdPipelineBarrier(commands, VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                    VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0, null, null, barrier));
        }
    }

    /** Depth formats are viewed through their depth plane, all others through colour. */
    private int aspect() {
        return info.format().hasDepth() ? VK10.VK_IMAGE_ASPECT_DEPTH_BIT : VK10.VK_IMAGE_ASPECT_COLOR_BIT;
    }

    long handle() {
        return image;
    }

    long view() {
        return view;
    }

    @Override
    public int width() {
        return info.width();
    }

    @Override
    public int height() {
        return info.height();
    }

    @Override
    public GfxFormat format() {
        return info.format();
    }

    @Override
    public int usage() {
        return info.usage();
    }

    @Override
    public int mipLevels() {
        return info.mipLevels();
    }

    @Override
    public void upload(int mipLevel, byte[] pixels) {
        // The pixels go into a host-visible staging buffer, which is copied into the mip level
        // (tightly packed rows) and released once the copy has finished.
        VkBuffer staging = new VkBuffer(device(), new GfxBufferInfo(pixels.length, GfxBufferUsage.COPY_SRC.bit()));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            staging.upload(0L, pixels);
            VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
            region.imageSubresource().set(aspect(), mipLevel, 0, 1);
            region.imageExtent().set(Math.max(1, width() >> mipLevel), Math.max(1, height() >> mipLevel), 1);
            device().submitOnce(commands -> VK10.vkCmdCopyBufferToImage(commands, staging.handle(), image,
                    VK10.VK_IMAGE_LAYOUT_GENERAL, region));
        } finally {
            staging.release();
        }
    }

    @Override
    void free() {
        // Each handle is zeroed after release so repeated free() calls do nothing; the view goes
        // first, and the image is destroyed before its memory is freed.
        if (view != 0L) {
            VK10.vkDestroyImageView(device().device(), view, null);
            view = 0L;
        }
        if (image != 0L) {
            VK10.vkDestroyImage(device().device(), image, null);
            image = 0L;
        }
        if (memory != 0L) {
            VK10.vkFreeMemory(device().device(), memory, null);
            memory = 0L;
        }
    }
}
