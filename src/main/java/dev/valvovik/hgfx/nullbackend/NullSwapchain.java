/*
 * An untracked swapchain whose only state is its info record, which resize() replaces.
 */
package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxSwapchainInfo;

final class NullSwapchain implements GfxSwapchain {
    private GfxSwapchainInfo info;

    NullSwapchain(GfxSwapchainInfo info) {
        this.info = info;
    }

    @Override public GfxSwapchainInfo info() { return info; }

    @Override
    public void resize(int width, int height) {
        // Only the size changes; the format is kept from the previous info.
        this.info = new GfxSwapchainInfo(width, height, info.format());
    }
}
