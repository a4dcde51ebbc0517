/*
 * A pipeline that keeps its shaders alive by holding one extra reference on each shader from
 * construction until the pipeline itself is freed.
 */
package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxVertexLayout;

final class NullGraphicsPipeline extends NullResource implements GfxGraphicsPipeline {
    private final GfxShaderModule vertexShader;
    private final GfxShaderModule fragmentShader;
    private final GfxVertexLayout vertexLayout;
    private final GfxGraphicsState state;

    NullGraphicsPipeline(NullDevice device,
                         GfxShaderModule vertexShader,
                         GfxShaderModule fragmentShader,
                         GfxVertexLayout vertexLayout,
                         GfxGraphicsState state) {
        super(device);
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.vertexLayout = vertexLayout;
        this.state = state;
        // For example, a shader at refCount 1 goes to 2 here; the client's release brings it to 1,
        // and only this pipeline's release at 0 untracks it.
        vertexShader.acquire();
        fragmentShader.acquire();
    }

    @Override public GfxVertexLayout vertexLayout() { return vertexLayout; }
    @Override public GfxGraphicsState state() { return state; }

    @Override
    void free() {
        // Releasing the pipeline releases the reference on each shader that it acquired.
        vertexShader.release();
        fragmentShader.release();
    }
}
