/*
 * Holds only a swapchain's size and format; resize swaps in a new info with the new size and the
 * old format, creating no GL objects.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxSwapchainInfo;

final class GLSwapchain implements GfxSwapchain {

    private GfxSwapchainInfo info;

    GLSwapchain(GfxSwapchainInfo info) {
        this.info = info;
    }

    @Override
    public GfxSwapchainInfo info() {
        return info;
    }

    @Override
    public void resize(int width, int height) {
        this.info = new GfxSwapchainInfo(width, height, info.format());
    }
}
