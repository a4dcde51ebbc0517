/*
 * A tracked, ref-counted sampler that only stores its creation info and has nothing to free.
 */
package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;

final class NullSampler extends NullResource implements GfxSampler {
    private final GfxSamplerInfo info;

    NullSampler(NullDevice device, GfxSamplerInfo info) {
        super(device);
        this.info = info;
    }

    @Override public GfxSamplerInfo info() { return info; }

    @Override
    void free() {
        // no backend resource to release
    }
}
