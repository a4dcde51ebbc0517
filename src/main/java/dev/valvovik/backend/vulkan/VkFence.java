package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxFence;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkFenceCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

/**
 * The create info carries no flags, so the fence starts unsignaled.
 */
final class VkFence extends VkResource implements GfxFence {

    private long fence;
    private boolean pending;

    VkFence(VulkanDevice device) {
        super(device);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkFenceCreateInfo createInfo = VkFenceCreateInfo.calloc(stack);
            createInfo.sType(VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);
            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(vkCreateFence(device().device(), createInfo, null, buf), "vkCreateFence");
            fence = buf.get(0);
        }
    }

    long handle() {
        return fence;
    }

    /** Called once the fence has gone with a submission; free() then waits for it first. */
    void submitted() {
        pending = true;
    }

    @Override
    public boolean waitFor(long timeoutNanos) {
        // Waits on this one fence for up to timeoutNanos. It returns false only on VK_TIMEOUT, and
        // every other non-success result throws.
        int result = vkWaitForFences(device().device(), fence, true, timeoutNanos);
        if (result == VK_SUCCESS) return true;
        if (result == VK_TIMEOUT) return false;
        throw new VulkanException(result, "vkWaitForFences");
    }

    @Override
    public boolean isSignaled() {
        // Any status other than VK_SUCCESS reads as false, including VK_NOT_READY and device
        // errors.
        return vkGetFenceStatus(device().device(), fence) == VK_SUCCESS;
    }

    @Override
    public void reset() {
        VulkanException.check(vkResetFences(device().device(), fence), "vkResetFences");
        // A reset fence waits for no submission until it goes with another one.
        pending = false;
    }

    @Override
    void free() {
        if (fence != VK_NULL_HANDLE) {
            // A fence may only be destroyed once its submission has signalled it.
            if (pending) {
                vkWaitForFences(device().device(), fence, true, -1L);
            }
            vkDestroyFence(device().device(), fence, null);
            fence = VK_NULL_HANDLE;
        }
    }
}
