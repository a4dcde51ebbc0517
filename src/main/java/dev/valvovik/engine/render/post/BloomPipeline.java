/*
 * Adds four frame-graph passes that extract bright pixels from the scene, blur them horizontally
 * and then vertically at reduced resolution, and blend the result back over the full-resolution
 * scene. build only declares textures and passes. The read and write lists of the passes chain
 * bright → blur-h → blur-v → composite, and the draw lambdas run later with the textures the graph
 * resolves. Every draw binds a pipeline built on one shared fullscreen vertex shader, samples
 * through the single bilinear clamped sampler created in the constructor, and draws the shared
 * fullscreen triangle. dispose releases that sampler.
 */
package dev.valvovik.engine.render.post;

import dev.valvovik.engine.framegraph.FrameGraphBuilder;
import dev.valvovik.engine.framegraph.FrameGraphResource;
import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.FullscreenTriangle;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;

import java.util.List;

/**
 * Implements bloom post-processing: threshold bright areas, blur them,
 * then composite back onto the scene.
 */
public final class BloomPipeline {

    private static final String VERTEX = "sky.vert";
    private static final String BRIGHT = "bloom_bright.frag";
    private static final String BLUR = "blur.frag";
    private static final String COMPOSITE = "bloom_composite.frag";

    private final PipelineManager pipelines;
    private final FullscreenTriangle fullscreen;
    private final GfxSampler sampler;
    /**
     * Divisor for the bloom resolution, clamped to at least 1 so build never divides by zero.
     */
    private final int scale;

    public BloomPipeline(PipelineManager pipelines, FullscreenTriangle fullscreen,
                         GfxDevice device, int scale) {
        this.pipelines = pipelines;
        this.fullscreen = fullscreen;
        this.sampler = device.createSampler(GfxSamplerInfo.bilinearClamped());
        this.scale = Math.max(1, scale);
    }

    public FrameGraphResource build(FrameGraphBuilder builder, FrameGraphResource scene,
                                    int width, int height, float threshold, float strength) {
        // Integer division with a floor of 1. For example, 1920×1080 at scale 4 gives 480×270, and
        // a 3-pixel width at scale 4 gives 1 instead of 0.
        int bw = Math.max(1, width / scale);
        int bh = Math.max(1, height / scale);

        GfxTextureInfo bloomInfo = GfxTextureInfo.of(bw, bh, GfxFormat.RGBA16_FLOAT,
                GfxTextureUsage.RENDER_TARGET.bit());

        // All three intermediate textures share the reduced size and a half-float format, which
        // can store values above 1.0.
        FrameGraphResource bright = builder.transientTexture("bloom-bright", bloomInfo);
        FrameGraphResource blurH = builder.transientTexture("bloom-blur-h", bloomInfo);
        FrameGraphResource bloom = builder.transientTexture("bloom", bloomInfo);

        // The lambdas capture threshold and strength when build runs, so new values only take
        // effect after the graph is built again.
        builder.pass("bloom-bright", List.of(scene), List.of(bright), bw, bh,
                ctx -> drawBright(ctx, ctx.texture(scene), threshold));
        // The blur runs as two passes, with direction (1,0) and then (0,1). blurH carries the
        // horizontally blurred image into the vertical pass.
        builder.pass("bloom-blur-h", List.of(bright), List.of(blurH), bw, bh,
                ctx -> drawBlur(ctx, ctx.texture(bright), 1.0f, 0.0f));
        builder.pass("bloom-blur-v", List.of(blurH), List.of(bloom), bw, bh,
                ctx -> drawBlur(ctx, ctx.texture(blurH), 0.0f, 1.0f));

        // The composite target is full resolution, so the smaller bloom texture is stretched
        // across it through the bilinear sampler.
        FrameGraphResource composed = builder.transientTexture("bloom-composed",
                GfxTextureInfo.of(width, height, GfxFormat.RGBA16_FLOAT,
                        GfxTextureUsage.RENDER_TARGET.bit()));
        builder.pass("bloom-composite", List.of(scene, bloom), List.of(composed), width, height,
                ctx -> drawComposite(ctx, ctx.texture(scene), ctx.texture(bloom), strength));

        // Callers read the composited image from this handle; the scene resource is only declared
        // as an input.
        return composed;
    }

    private void drawBright(PassContext ctx, GfxTexture scene, float threshold) {
        ctx.commands().bindPipeline(pipelines.get(brightKey()));
        ctx.commands().bindTexture(0, scene, sampler);
        ctx.commands().setUniform1f("uThreshold", threshold);
        drawFullscreen(ctx);
    }

    private void drawBlur(PassContext ctx, GfxTexture texture, float dx, float dy) {
        ctx.commands().bindPipeline(pipelines.get(blurKey()));
        ctx.commands().bindTexture(0, texture, sampler);
        ctx.commands().setUniform2f("uDirection", dx, dy);
        drawFullscreen(ctx);
    }

    private void drawComposite(PassContext ctx, GfxTexture scene, GfxTexture bloom, float strength) {
        ctx.commands().bindPipeline(pipelines.get(compositeKey()));
        ctx.commands().bindTexture(0, scene, sampler);
        ctx.commands().bindTexture(1, bloom, sampler);
        ctx.commands().setUniform1f("uBloomStrength", strength);
        drawFullscreen(ctx);
    }

    /**
     * Non-indexed draw of the fullscreen mesh; the pipeline bound just before decides what the
     * fragments compute.
     */
    private void drawFullscreen(PassContext ctx) {
        ctx.commands().bindVertexBuffer(0, fullscreen.mesh().vertexBuffer());
        ctx.commands().draw(fullscreen.mesh().vertexCount(), 1);
    }

    private PipelineKey brightKey() { return key(BRIGHT); }
    private PipelineKey blurKey() { return key(BLUR); }
    private PipelineKey compositeKey() { return key(COMPOSITE); }

    /**
     * A fresh key is built on every draw. All three keys share the vertex shader, the
     * position-only layout and the graphics state, and differ only in the fragment shader.
     */
    private PipelineKey key(String fragment) {
        return new PipelineKey(VERTEX, fragment, VertexFormat.POSITION.layout(),
                new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST,
                        GfxCullMode.NONE, false, false, true));
    }

    public void dispose() { sampler.release(); }
}
