/*
 * Fills the screen with a sky gradient by drawing the shared fullscreen triangle with sky.vert and
 * sky.frag, feeding zenith and horizon colors plus sun direction, color and intensity as uniforms.
 * It creates no GPU objects of its own and holds only the shared PipelineManager and
 * FullscreenTriangle, so it has nothing to dispose.
 */
package dev.valvovik.engine.render.sky;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.FullscreenTriangle;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;

/**
 * Fullscreen sky pass: a zenith-to-horizon gradient with sun direction, color
 * and intensity passed as uniforms.
 */
public final class SkyRenderer {

    private static final String VERTEX_SHADER = "sky.vert";
    private static final String FRAGMENT_SHADER = "sky.frag";

    private final PipelineManager pipelines;
    private final FullscreenTriangle fullscreen;
    private final PipelineKey key;

    public SkyRenderer(PipelineManager pipelines, FullscreenTriangle fullscreen) {
        this.pipelines = pipelines;
        this.fullscreen = fullscreen;
        this.key = new PipelineKey(VERTEX_SHADER, FRAGMENT_SHADER,
                VertexFormat.POSITION.layout(),
                new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST, GfxCullMode.NONE, false, false, false));
    }

    /**
     * Each array is read only at indices 0 to 2, so extra entries are ignored. A shorter array
     * throws ArrayIndexOutOfBoundsException partway through, after the pipeline and earlier
     * uniforms have already been recorded.
     */
    public void render(PassContext context, float[] zenith, float[] horizon,
                       float[] sunDir, float[] sunColor, float sunIntensity) {
        Mesh mesh = fullscreen.mesh();
        // The pipeline is bound first, so every uniform below is recorded after it.
        context.commands().bindPipeline(pipelines.get(key));
        context.commands().setUniform3f("uSkyZenith", zenith[0], zenith[1], zenith[2]);
        context.commands().setUniform3f("uSkyHorizon", horizon[0], horizon[1], horizon[2]);
        context.commands().setUniform3f("uSunDirection", sunDir[0], sunDir[1], sunDir[2]);
        context.commands().setUniform3f("uSunColor", sunColor[0], sunColor[1], sunColor[2]);
        context.commands().setUniform1f("uSunIntensity", sunIntensity);
        context.commands().bindVertexBuffer(0, mesh.vertexBuffer());
        context.commands().draw(mesh.vertexCount(), 1);
    }
}
