/*
 * Reports this backend's name, version and priority, and judges availability by creating and then
 * destroying a throwaway Vulkan 1.0 instance. isAvailable wraps probe so that any failure counts
 * as "not available" instead of propagating, including an error thrown while loading the Vulkan
 * library. createDevice runs the same probe again on every call and throws GfxException before any
 * VulkanDevice is constructed when it fails.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxBackend;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxException;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;

/**
 * Vulkan {@link GfxBackend} implemented via LWJGL. Validates the Vulkan
 * loader, confirms that at least one instance can be created, and then hands
 * out a {@link VulkanDevice}.
 */
public final class VulkanBackend implements GfxBackend {

    public static final String NAME = "vulkan";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String version() {
        return "Vulkan 1.0 (LWJGL)";
    }

    @Override
    public boolean isAvailable() {
        try {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                return probe(stack);
            }
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean probe(MemoryStack stack) {
        VkApplicationInfo appInfo = VkApplicationInfo.calloc(stack);
        appInfo.sType(VK10.VK_STRUCTURE_TYPE_APPLICATION_INFO);
        appInfo.pApplicationName(stack.UTF8("hero-renderer"));
        appInfo.applicationVersion(1);
        appInfo.pEngineName(stack.UTF8("hero"));
        appInfo.engineVersion(1);
        appInfo.apiVersion(VK10.VK_API_VERSION_1_0);

        VkInstanceCreateInfo createInfo = VkInstanceCreateInfo.calloc(stack);
        createInfo.sType(VK10.VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO);
        createInfo.pApplicationInfo(appInfo);

        PointerBuffer instance = stack.mallocPointer(1);
        // A failing result code gives false instead of an exception, so an installed loader with
        // no usable driver also reads as unavailable.
        int result = VK10.vkCreateInstance(createInfo, null, instance);
        if (result == VK10.VK_SUCCESS) {
            // The instance is wrapped only so it can be destroyed at once; nothing from the probe
            // is kept.
            VkInstance vkInstance = new VkInstance(instance.get(0), createInfo);
            VK10.vkDestroyInstance(vkInstance, null);
            return true;
        }
        return false;
    }

    @Override
    public GfxDevice createDevice() {
        if (!isAvailable()) {
            throw new GfxException(
                    "Vulkan backend requires a working Vulkan driver. Falling back is handled by the engine.");
        }
        return new VulkanDevice();
    }

    @Override
    public int priority() {
        return 50;
    }

    @Override
    public String toString() {
        return "VulkanBackend";
    }
}
