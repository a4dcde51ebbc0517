package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;

/**
 * {@link GfxTexture} backed by a Vulkan {@code VkImage}. Not yet wired to
 * staging uploads or layout transitions; the image handle and memory are
 * allocated, but {@link #upload} throws.
 */
final class VkTexture extends VkResource implements GfxTexture {

    private final GfxTextureInfo info;
    private long image;
    private long memory;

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
            // Usage is fixed to sampled and color attachment; info.usage() is reported by usage()
            // but not applied to the image.
            createInfo.usage(VK10.VK_IMAGE_USAGE_SAMPLED_BIT | VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT);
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
        }
    }

    long handle() {
        return image;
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
        // Staging uploads (VkBuffer transfer + layout transitions) are not yet
        // implemented.
        throw new VulkanException(VK10.VK_ERROR_FEATURE_NOT_PRESENT,
                "Texture uploads require staging buffers; not yet implemented in the Vulkan backend");
    }

    @Override
    void free() {
        // Each handle is zeroed after release so repeated free() calls do nothing; the image is
        // destroyed before its memory is freed.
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
