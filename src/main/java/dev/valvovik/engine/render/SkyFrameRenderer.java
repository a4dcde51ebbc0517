package dev.valvovik.engine.render;

import dev.valvovik.engine.framegraph.FrameGraph;
import dev.valvovik.engine.framegraph.FrameGraphBuilder;
import dev.valvovik.engine.framegraph.FrameGraphResource;
import dev.valvovik.engine.render.post.ColorGrading;
import dev.valvovik.engine.render.post.PostPipeline;
import dev.valvovik.engine.render.sky.CloudRenderer;
import dev.valvovik.engine.render.sky.SkyRenderer;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;

import java.util.List;

/**
 * A frame of procedural sky, animated clouds, and color grading, composited
 * through a frame graph into the present target.
 *
 * <p>Owns its fullscreen triangle, renderers, and frame graph; everything
 * else lives on the {@link dev.valvovik.engine.resource.ResourceManager}.
 *
 * <p>The frame graph here is small: a transient scene target, an imported
 * present target, and three passes.
 */
public final class SkyFrameRenderer implements AutoCloseable {

    private final ResourceManager resources;
    private final FullscreenTriangle fullscreen;
    private final SkyRenderer sky;
    private final CloudRenderer clouds;
    private final PostPipeline post;
    private final FrameGraph frameGraph;
    /**
     * These sky colours and sun values are fixed and are passed unchanged to the sky pass each
     * frame.
     */
    private final float[] zenith = {0.15f, 0.25f, 0.5f};
    private final float[] horizon = {0.6f, 0.7f, 0.85f};
    private final float[] sunDirection = {0.5f, 0.9f, 0.0f};
    private final float[] sunColor = {1.0f, 0.9f, 0.7f};
    private float time;

    public SkyFrameRenderer(ResourceManager resources) {
        this.resources = resources;
        this.fullscreen = new FullscreenTriangle(resources.meshes());
        var device = resources.device();

        this.sky = new SkyRenderer(resources.pipelines(), fullscreen);
        this.clouds = new CloudRenderer(resources.pipelines(), fullscreen, device);
        this.post = new PostPipeline(resources.pipelines(), fullscreen, device);
        this.frameGraph = new FrameGraph(device, resources.textures());
    }

    /**
     * Records and executes one frame: sky -> clouds-in-place -> grading into
     * the present target. Cloud time advances by a fixed step per call.
     */
    public void render(GfxCommandQueue queue, GfxTexture presentTexture,
                        int width, int height, float sunIntensity, float cloudCoverage, ColorGrading grading) {
        // Time advances by a fixed step per call regardless of real frame time, so cloud speed
        // follows the call rate.
        time += 0.016f;
        FrameGraphBuilder builder = frameGraph.builder();
        // Transient scene colour target the passes render into.
        GfxTextureInfo sceneInfo = GfxTextureInfo.of(width, height, GfxFormat.RGBA16_FLOAT,
                GfxTextureUsage.RENDER_TARGET.bit());
        // A half-float target for the sky and clouds; grading then writes the RGBA8 present
        // target.
        FrameGraphResource scene = builder.transientTexture("scene", sceneInfo);

        GfxTextureInfo presentInfo = GfxTextureInfo.of(width, height, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.RENDER_TARGET.bit());
        // Declared as imported rather than transient, since the present target exists outside the
        // frame graph.
        FrameGraphResource presentRes = builder.importedTexture("present", presentInfo, presentTexture);

        builder.pass("sky", List.of(), List.of(scene), width, height,
                ctx -> sky.render(ctx, zenith, horizon, sunDirection, sunColor, sunIntensity));
        // The pass reads and writes scene, so it is ordered after sky and composites the clouds in
        // place.
        builder.pass("clouds", List.of(scene), List.of(scene), width, height,
                ctx -> clouds.render(ctx, ctx.texture(scene), time, cloudCoverage));
        // Reads scene and writes present, which makes it the final pass.
        builder.pass("post", List.of(scene), List.of(presentRes), width, height,
                ctx -> post.render(ctx, ctx.texture(scene), grading));

        // All three passes must be declared before build; execute then records them into the
        // queue.
        builder.build();
        frameGraph.execute(queue);
    }

    /** The underlying frame graph. */
    public FrameGraph frameGraph() {
        return frameGraph;
    }

    /**
     * The sky renderer and the pipelines are not released here; the pipelines are owned by the
     * resource manager's cache.
     */
    public void dispose() {
        frameGraph.close();
        post.dispose();
        clouds.dispose();
        fullscreen.dispose(resources.meshes());
    }

    @Override
    public void close() {
        dispose();
    }
}
