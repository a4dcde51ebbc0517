/*
 * Maps each hgfx format to its Vulkan format constant. The switch expression has no default, so
 * every GfxFormat constant needs its own case. presentFormat gives the fixed BGRA8 format the
 * pipeline's render pass uses.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxFormat;

import static org.lwjgl.vulkan.VK10.*;

final class VkFormat {

    private VkFormat() { }

    static int toVk(GfxFormat format) {
        return switch (format) {
            case R8_UNORM -> VK_FORMAT_R8_UNORM;
            case RG8_UNORM -> VK_FORMAT_R8G8_UNORM;
            case RGBA8_UNORM -> VK_FORMAT_R8G8B8A8_UNORM;
            case RGBA8_SRGB -> VK_FORMAT_R8G8B8A8_SRGB;
            case RGBA16_FLOAT -> VK_FORMAT_R16G16B16A16_SFLOAT;
            case RGBA32_FLOAT -> VK_FORMAT_R32G32B32A32_SFLOAT;
            case RG32_FLOAT -> VK_FORMAT_R32G32_SFLOAT;
            case RGB32_FLOAT -> VK_FORMAT_R32G32B32_SFLOAT;
            case DEPTH24_STENCIL8 -> VK_FORMAT_D24_UNORM_S8_UINT;
            case DEPTH32_FLOAT -> VK_FORMAT_D32_SFLOAT;
        };
    }

    /**
     * The same format is returned on every call, whatever the device supports.
     */
    static int presentFormat() {
        return VK_FORMAT_B8G8R8A8_UNORM;
    }
}
