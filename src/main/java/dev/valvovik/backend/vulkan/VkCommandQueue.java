package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxTexture;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkSubmitInfo;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Owns a single command pool on the graphics queue family. Every command buffer it creates comes
 * from that pool and is submitted to the graphics queue. A buffer serves one submission: the queue
 * disposes it, with what its recording used, once it has waited for it at the next submit or
 * waitIdle.
 */
final class VkCommandQueue implements GfxCommandQueue {

    private final VulkanDevice device;
    private final long commandPool;
    private final List<VulkanCommandBuffer> buffers = new ArrayList<>();
    private final List<VulkanCommandBuffer> submitted = new ArrayList<>();

    VkCommandQueue(VulkanDevice device) {
        this.device = device;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo createInfo = VkCommandPoolCreateInfo.calloc(stack);
            createInfo.sType(VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO);
            createInfo.queueFamilyIndex(device.graphicsQueueFamily());
            // Lets begin() record a buffer again.
            createInfo.flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT);
            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(vkCreateCommandPool(device.device(), createInfo, null, buf), "vkCreateCommandPool");
            commandPool = buf.get(0);
        }
    }

    @Override
    public GfxCommandBuffer createCommandBuffer() {
        device.checkNotDestroyed();
        VulkanCommandBuffer buffer = new VulkanCommandBuffer(device, commandPool);
        buffers.add(buffer);
        return buffer;
    }

    @Override
    public void submit(GfxCommandBuffer[] buffers, GfxFence fence) {
        device.checkNotDestroyed();
        retire();
        // Buffers are submitted one at a time in array order, and an empty array submits nothing.
        // Any element that is not a VulkanCommandBuffer throws ClassCastException.
        for (GfxCommandBuffer buffer : buffers) {
            ((VulkanCommandBuffer) buffer).submit(device.graphicsQueue());
            submitted.add((VulkanCommandBuffer) buffer);
        }
        // A null fence or one from another backend fails instanceof and is ignored. The fence goes
        // with an empty submission, which signals it once all work submitted before has finished.
        if (fence instanceof VkFence vkFence) {
            VulkanException.check(vkQueueSubmit(device.graphicsQueue(), (VkSubmitInfo.Buffer) null, vkFence.handle()), "vkQueueSubmit");
            vkFence.submitted();
        }
    }

    @Override
    public void present(GfxSwapchain swapchain) {
        device.checkNotDestroyed();
    }

    @Override
    public void present(GfxTexture source, int width, int height) {
        device.checkNotDestroyed();
    }

    @Override
    public void waitIdle() {
        device.checkNotDestroyed();
        retire();
    }

    /** Waits for the queue, then disposes the buffers submitted to it, which the GPU is done with. */
    private void retire() {
        VulkanException.check(vkQueueWaitIdle(device.graphicsQueue()), "vkQueueWaitIdle");
        submitted.forEach(VulkanCommandBuffer::dispose);
        buffers.removeAll(submitted);
        submitted.clear();
    }

    /**
     * Waits for the queue and disposes every buffer made here, then destroys the pool.
     */
    void dispose() {
        retire();
        buffers.forEach(VulkanCommandBuffer::dispose);
        vkDestroyCommandPool(device.device(), commandPool, null);
    }
}
