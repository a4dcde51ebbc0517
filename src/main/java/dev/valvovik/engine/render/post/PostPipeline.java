/*
 * Applies the final color grading as a single fullscreen draw that samples a finished scene
 * texture. The pipeline key and a bilinear clamped sampler are created once in the constructor.
 * render binds them, uploads the grading values as uniforms and draws the shared fullscreen
 * triangle into whatever target the pass context has bound. dispose releases the sampler, after
 * which render no longer has a usable sampler.
 */
package dev.valvovik.engine.render.post;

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

/**
 * Full-screen post-processing that samples the scene texture and applies
 * exposure, gamma, saturation and color grading tint in a single shader.
 */
public final class PostPipeline {

    private static final String VERTEX_SHADER = "sky.vert";
    private static final String FRAGMENT_SHADER = "post.frag";

    private final PipelineManager pipelines;
    private final FullscreenTriangle fullscreen;
    private final PipelineKey key;
    private final GfxSampler sampler;

    public PostPipeline(PipelineManager pipelines, FullscreenTriangle fullscreen,
                        GfxDevice device) {
        this.pipelines = pipelines;
        this.fullscreen = fullscreen;
        this.sampler = device.createSampler(GfxSamplerInfo.bilinearClamped());
        this.key = new PipelineKey(
                VERTEX_SHADER,
                FRAGMENT_SHADER,
                VertexFormat.POSITION.layout(),
                new GfxGraphicsState(
                        GfxPrimitiveTopology.TRIANGLE_LIST,
                        GfxCullMode.NONE,
                        false,
                        false,
                        false));
    }

    /**
     * The grading has already been checked by ColorGrading's constructor, so exposure and gamma
     * are positive and saturation is non-negative. NEUTRAL passes exposure 1, gamma 2.2,
     * saturation 1 and a white tint.
     */
    public void render(PassContext context, GfxTexture sceneTexture, ColorGrading grading) {
        Mesh mesh = fullscreen.mesh();
        context.commands().bindPipeline(pipelines.get(key));
        context.commands().bindTexture(0, sceneTexture, sampler);
        context.commands().setUniform1f("uExposure", grading.exposure());
        context.commands().setUniform1f("uGamma", grading.gamma());
        context.commands().setUniform1f("uSaturation", grading.saturation());
        context.commands().setUniform3f("uTint", grading.tintR(), grading.tintG(), grading.tintB());
        // The texture and uniforms are set before the vertex buffer and the draw, all against the
        // pipeline bound first.
        context.commands().bindVertexBuffer(0, mesh.vertexBuffer());
        context.commands().draw(mesh.vertexCount(), 1);
    }

    public void dispose() { sampler.release(); }
}
