/*
 * Translates a GfxSamplerInfo into a Vulkan sampler in the constructor and keeps the info to
 * return from info(). The handle is read through handle() and destroyed by free() once the
 * VkResource reference count reaches zero or the resource is force-freed.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkSamplerCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

final class VkSampler extends VkResource implements GfxSampler {

    private final GfxSamplerInfo info;
    private long sampler;

    VkSampler(VulkanDevice device, GfxSamplerInfo info) {
        super(device);
        this.info = info;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSamplerCreateInfo createInfo = VkSamplerCreateInfo.calloc(stack);
            createInfo.sType(VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO);
            createInfo.magFilter(magFilter(info.magFilter()));
            createInfo.minFilter(minFilter(info.minFilter()));
            createInfo.addressModeU(addressMode(info.addressModeU()));
            createInfo.addressModeV(addressMode(info.addressModeV()));
            // The info carries only U and V address modes, so W is fixed to clamp to edge.
            createInfo.addressModeW(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE);
            // LINEAR_MIPMAP_LINEAR blends the two nearest mip levels; the other filters select the
            // nearest. minLod is left at 0 by calloc, so maxLod alone bounds the level range.
            createInfo.mipmapMode(info.minFilter() == GfxSamplerInfo.GfxFilter.LINEAR_MIPMAP_LINEAR
                    ? VK_SAMPLER_MIPMAP_MODE_LINEAR : VK_SAMPLER_MIPMAP_MODE_NEAREST);
            // Anisotropy above 1 filters anisotropically, up to the device's limit (1 where the
            // device cannot).
            float anisotropy = Math.min(info.anisotropy(), device.maxSamplerAnisotropy());
            // A requested anisotropy of 16 on a device limited to 8 samples at 8 with anisotropy
            // on, while a requested 1 stays 1 and turns it off.
            createInfo.anisotropyEnable(anisotropy > 1f);
            createInfo.maxAnisotropy(anisotropy);
            // With maxLod 0, only the base level is ever sampled.
            createInfo.maxLod(info.maxLod());

            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(vkCreateSampler(device().device(), createInfo, null, buf), "vkCreateSampler");
            sampler = buf.get(0);
        }
    }

    private static int magFilter(GfxSamplerInfo.GfxFilter filter) {
        return filter == GfxSamplerInfo.GfxFilter.NEAREST ? VK_FILTER_NEAREST : VK_FILTER_LINEAR;
    }

    /**
     * Same mapping as magFilter: only NEAREST gives nearest. LINEAR_MIPMAP_LINEAR therefore
     * filters linearly within a level, and its blending between levels comes from mipmapMode.
     */
    private static int minFilter(GfxSamplerInfo.GfxFilter filter) {
        return filter == GfxSamplerInfo.GfxFilter.NEAREST ? VK_FILTER_NEAREST : VK_FILTER_LINEAR;
    }

    private static int addressMode(GfxSamplerInfo.GfxAddressMode mode) {
        return switch (mode) {
            case REPEAT -> VK_SAMPLER_ADDRESS_MODE_REPEAT;
            case CLAMP_TO_EDGE -> VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE;
            case MIRRORED_REPEAT -> VK_SAMPLER_ADDRESS_MODE_MIRRORED_REPEAT;
        };
    }

    long handle() {
        return sampler;
    }

    @Override
    public GfxSamplerInfo info() {
        return info;
    }

    @Override
    void free() {
        // The null check makes a repeated free() do nothing.
        if (sampler != VK_NULL_HANDLE) {
            vkDestroySampler(device().device(), sampler, null);
            sampler = VK_NULL_HANDLE;
        }
    }
}
