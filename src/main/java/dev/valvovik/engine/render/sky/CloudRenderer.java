/*
 * Draws clouds as one fullscreen triangle that samples a sky texture bound at slot 0 through a
 * bilinear, clamped sampler, with time and coverage passed as uniforms to clouds.frag. It reuses
 * sky.vert and the same vertex layout and graphics state as the sky pass. The PipelineManager and
 * FullscreenTriangle are shared, while the sampler is owned here and freed in dispose.
 */
package dev.valvovik.engine.render.sky;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.FullscreenTriangle;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxTexture;

/** Draws the cloud layer over the sky texture with a fullscreen triangle. */
public final class CloudRenderer {

    private static final String VERTEX_SHADER = "sky.vert";
    private static final String FRAGMENT_SHADER = "clouds.frag";

    private final PipelineManager pipelines;
    private final FullscreenTriangle fullscreen;
    private final PipelineKey key;
    private final GfxSampler sampler;

    public CloudRenderer(PipelineManager pipelines, FullscreenTriangle fullscreen, GfxDevice device) {
        this.pipelines = pipelines;
        this.fullscreen = fullscreen;
        this.sampler = device.createSampler(GfxSamplerInfo.bilinearClamped());
        this.key = new PipelineKey(VERTEX_SHADER, FRAGMENT_SHADER,
                VertexFormat.POSITION.layout(),
                new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST, GfxCullMode.NONE, false, false, false));
    }

    public void render(PassContext context, GfxTexture skyTexture, float time, float coverage) {
        Mesh mesh = fullscreen.mesh();
        context.commands().bindPipeline(pipelines.get(key));
        // The sampler made in the constructor is paired with whatever texture the caller passes,
        // so dispose must not run before the last render.
        context.commands().bindTexture(0, skyTexture, sampler);
        context.commands().setUniform1f("uTime", time);
        context.commands().setUniform1f("uCloudCoverage", coverage);
        context.commands().bindVertexBuffer(0, mesh.vertexBuffer());
        // Draws one instance of the triangle's vertices, read from the buffer bound at slot 0 just
        // above.
        context.commands().draw(mesh.vertexCount(), 1);
    }

    public void dispose() {
        sampler.release();
    }
}
