package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxException;

import org.lwjgl.vulkan.VK10;

/**
 * Carries a Vulkan {@code VkResult} alongside a human message. Thrown by the Vulkan
 * back-end primitives.
 */
public final class VulkanException extends GfxException {

    private static final long serialVersionUID = 1L;

    private final int result;

    /**
     * The VkResult is appended to the message, so it shows up in stack traces too.
     */
    public VulkanException(int result, String message) {
        super(message + " (VkResult=" + result + ')');
        this.result = result;
    }

    public int result() {
        return result;
    }

    /** Convenience helper: throws if {@code result != VK_SUCCESS} (which is {@code 0}). */
    public static void check(int result, String message) {
        // Any nonzero result throws, including positive non-error status codes.
        if (result != VK10.VK_SUCCESS) {
            throw new VulkanException(result, message);
        }
    }
}
