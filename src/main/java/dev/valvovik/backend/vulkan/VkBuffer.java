/*
 * Creates a Vulkan buffer of the size and usage in a GfxBufferInfo, allocates host-visible,
 * host-coherent memory for it and binds that memory at offset 0, all in the constructor. upload()
 * then copies bytes from the CPU by mapping just the target range, and handle() and memory() hand
 * the raw handles to other backend code. free() is reached through the VkResource reference count
 * and destroys the buffer before freeing its memory.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxBufferUsage;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;

import static org.lwjgl.vulkan.VK10.*;

final class VkBuffer extends VkResource implements GfxBuffer {

    private final GfxBufferInfo info;
    /**
     * Both handles are set in the constructor and reset to VK_NULL_HANDLE by free(), so a second
     * free() does nothing.
     */
    private long buffer;
    private long memory;

    VkBuffer(VulkanDevice device, GfxBufferInfo info) {
        super(device);
        this.info = info;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferCreateInfo createInfo = VkBufferCreateInfo.calloc(stack);
            createInfo.sType(VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO);
            createInfo.size(info.sizeInBytes());
            createInfo.usage(usageFlags(info.usage()));
            createInfo.sharingMode(VK_SHARING_MODE_EXCLUSIVE);

            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(vkCreateBuffer(device().device(), createInfo, null, buf), "vkCreateBuffer");
            buffer = buf.get(0);

            VkMemoryRequirements requirements = VkMemoryRequirements.malloc(stack);
            vkGetBufferMemoryRequirements(device().device(), buffer, requirements);

            VkMemoryAllocateInfo allocateInfo = VkMemoryAllocateInfo.calloc(stack);
            allocateInfo.sType(VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
            // The allocation uses the driver's required size, which may exceed the requested size.
            // Its memory type is one allowed by memoryTypeBits that is also host-visible and
            // host-coherent, so writes through a mapping need no explicit flush.
            allocateInfo.allocationSize(requirements.size());
            allocateInfo.memoryTypeIndex(device.findMemoryType(stack, requirements.memoryTypeBits(),
                    VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT));

            LongBuffer mem = stack.mallocLong(1);
            VulkanException.check(vkAllocateMemory(device().device(), allocateInfo, null, mem), "vkAllocateMemory");
            memory = mem.get(0);
            // Binding at memory offset 0 makes a buffer offset equal to a memory offset, so
            // upload() can pass its offset straight to vkMapMemory.
            VulkanException.check(
                    vkBindBufferMemory(device().device(), buffer, memory, 0), "vkBindBufferMemory");
        }
    }

    /**
     * Translates the hgfx usage mask bit by bit: VERTEX | COPY_DST gives VERTEX_BUFFER_BIT |
     * TRANSFER_DST_BIT, and a mask with none of the known bits gives 0.
     */
    private static int usageFlags(int hgfxUsage) {
        int flags = 0;
        if (GfxBufferUsage.isSet(hgfxUsage, GfxBufferUsage.VERTEX)) flags |= VK_BUFFER_USAGE_VERTEX_BUFFER_BIT;
        if (GfxBufferUsage.isSet(hgfxUsage, GfxBufferUsage.INDEX)) flags |= VK_BUFFER_USAGE_INDEX_BUFFER_BIT;
        if (GfxBufferUsage.isSet(hgfxUsage, GfxBufferUsage.UNIFORM)) flags |= VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT;
        if (GfxBufferUsage.isSet(hgfxUsage, GfxBufferUsage.STORAGE)) flags |= VK_BUFFER_USAGE_STORAGE_BUFFER_BIT;
        if (GfxBufferUsage.isSet(hgfxUsage, GfxBufferUsage.DRAW_INDIRECT)) {
            flags |= VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT;
        }
        if (GfxBufferUsage.isSet(hgfxUsage, GfxBufferUsage.COPY_SRC)) flags |= VK_BUFFER_USAGE_TRANSFER_SRC_BIT;
        if (GfxBufferUsage.isSet(hgfxUsage, GfxBufferUsage.COPY_DST)) flags |= VK_BUFFER_USAGE_TRANSFER_DST_BIT;
        return flags;
    }

    long handle() {
        return buffer;
    }

    long memory() {
        return memory;
    }

    @Override
    public long sizeInBytes() {
        return info.sizeInBytes();
    }

    @Override
    public int usage() {
        return info.usage();
    }

    @Override
    public void upload(long offset, byte[] data) {
        // The range must lie inside the requested size. With 256 bytes, 64 bytes at offset 192 end
        // exactly at 256 and pass, while at offset 200 they end at 264 and throw.
        if (offset < 0 || offset + data.length > info.sizeInBytes()) {
            throw new IndexOutOfBoundsException("Buffer upload out of bounds");
        }
        // The stack frame is pushed by hand here and popped in the finally block, after the memory
        // is unmapped.
        PointerBuffer ptr = MemoryStack.stackPush().mallocPointer(1);
        try {
            VulkanException.check(vkMapMemory(device().device(), memory, offset, data.length, 0, ptr), "vkMapMemory");
            ByteBuffer mapped = ptr.getByteBuffer(0, data.length);
            mapped.put(data);
        } finally {
            vkUnmapMemory(device().device(), memory);
            MemoryStack.stackPop();
        }
    }

    @Override
    void free() {
        if (buffer != VK_NULL_HANDLE) {
            vkDestroyBuffer(device().device(), buffer, null);
            buffer = VK_NULL_HANDLE;
        }
        if (memory != VK_NULL_HANDLE) {
            vkFreeMemory(device().device(), memory, null);
            memory = VK_NULL_HANDLE;
        }
    }
}
