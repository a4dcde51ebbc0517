package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxSwapchainInfo;

/**
 * {@link GfxSwapchain} facade for the Vulkan backend.
 *
 * <p>Only the swapchain descriptor is tracked; no surface or swapchain
 * images are created.</p>
 */
final class VkSwapchain implements GfxSwapchain {

    private GfxSwapchainInfo info;

    VkSwapchain(VulkanDevice device, GfxSwapchainInfo info) {
        this.info = info;
    }

    @Override
    public GfxSwapchainInfo info() {
        return info;
    }

    @Override
    public void resize(int width, int height) {
        // The descriptor is replaced rather than mutated; the format is kept and only the size
        // changes.
        info = new GfxSwapchainInfo(width, height, info.format());
    }
}
