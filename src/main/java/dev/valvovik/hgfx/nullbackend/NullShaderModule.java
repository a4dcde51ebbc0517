/*
 * Stores shader source text and its stage without compiling anything; it is tracked by the device
 * and ref-counted like the other resources.
 */
package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxVertexAttribute;

import java.util.List;

final class NullShaderModule extends NullResource implements GfxShaderModule {
    private final String source;
    private final GfxShaderStage stage;

    NullShaderModule(NullDevice device, String source, GfxShaderStage stage) {
        super(device);
        this.source = source;
        this.stage = stage;
    }

    @Override public GfxShaderStage stage() { return stage; }
    @Override public String source() { return source; }

    /**
     * Always returns an empty list, so a caller that builds a vertex layout from reflection gets
     * no attributes.
     */
    @Override
    public List<GfxVertexAttribute> reflectedInputs() {
        // The null backend performs no compilation, so no inputs are reflected.
        return List.of();
    }

    @Override
    void free() {
        // no backend resource to release
    }
}
