package dev.valvovik.game.common;

import dev.valvovik.engine.ValvoVik;
import dev.valvovik.engine.framegraph.FrameGraph;
import dev.valvovik.engine.framegraph.FrameGraphBuilder;
import dev.valvovik.engine.framegraph.FrameGraphResource;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.render.FogParameters;
import dev.valvovik.engine.render.FullscreenTriangle;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.render.chunk.ChunkRenderer;
import dev.valvovik.engine.render.post.ColorGrading;
import dev.valvovik.engine.render.post.PostPipeline;
import dev.valvovik.engine.render.sky.SkyRenderer;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.task.TaskGraph;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.game.api.CameraAccess;
import dev.valvovik.game.api.WorldAccess;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;

import java.util.List;

/** Builds and executes one ValvoVik frame through the frame graph. */
public final class HeroFrameRenderer {
    private final ResourceManager resources;
    private final FullscreenTriangle fullscreen;
    private final SkyRenderer sky;
    private final PostPipeline post;
    private final ChunkRenderer chunks;
    private final FrameGraph frameGraph;
    private final TaskGraph tasks;
    private float time;
    private float sunIntensity = 1f;
    private float cloudCoverage = 0.4f;
    private final ColorGrading grading = new ColorGrading(1f, 2.2f, 1f, 1f, 1f, 1f);
    /** ValvoVik-owned color target, created lazily and made again when the surface size changes. */
    private GfxTexture presentTarget;

    public HeroFrameRenderer(ValvoVik engine) {
        this.resources = engine.resources();
        GfxDevice device = engine.device();
        this.tasks = new TaskGraph();
        this.fullscreen = new FullscreenTriangle(resources.meshes());
        this.sky = new SkyRenderer(resources.pipelines(), fullscreen);
        this.post = new PostPipeline(resources.pipelines(), fullscreen, device);
        this.chunks = new ChunkRenderer(resources.meshes(), resources.pipelines(), tasks);
        this.frameGraph = new FrameGraph(device, resources.textures());
    }

    /**
     * Build + execute one frame with the given surface size and command queue.
     * Steps: schedule rebuilds for nearby chunks -> build frame graph: sky -> terrain opaque ->
     * terrain translucent -> post -> present.
     */
    public void renderFrame(GfxCommandQueue queue, CameraAccess camera, WorldAccess world,
                            int surfaceWidth, int surfaceHeight) {
        // Advances by a fixed step per call rather than measured elapsed time, so the value tracks
        // frame count (for example, 60 frames add about 0.96).
        time += 0.016f;
        // Follows the current surface size, as the graph textures below do.
        ensurePresentTarget(resources, surfaceWidth, surfaceHeight);
        // 1. Drain async chunk builds.
        chunks.update();
        // 2. Schedule rebuilds for nearby chunks.
        if (world != null) scheduleNearbyChunks(world, camera);

        // 3. Build frame graph.
        FrameGraphBuilder fb = frameGraph.builder();
        // Per-frame HDR scene color at the current surface size; sky, terrain and post all address
        // it through the graph.
        FrameGraphResource scene = fb.transientTexture("scene",
            GfxTextureInfo.of(surfaceWidth, surfaceHeight, GfxFormat.RGBA16_FLOAT, GfxTextureUsage.RENDER_TARGET.bit()));
        // Declared with the same RGBA8 format as presentTarget; the post pass writes it as the
        // graph's final output.
        FrameGraphResource present = fb.importedTexture("present",
            GfxTextureInfo.of(surfaceWidth, surfaceHeight, GfxFormat.RGBA8_UNORM, GfxTextureUsage.RENDER_TARGET.bit()), presentTarget);
        // Depth for the terrain passes: opaque clears it, translucent tests against it.
        FrameGraphResource depth = fb.transientTexture("depth",
            GfxTextureInfo.of(surfaceWidth, surfaceHeight, GfxFormat.DEPTH32_FLOAT, GfxTextureUsage.DEPTH_TARGET.bit()));

        float[] zenith = {0.15f, 0.25f, 0.50f};
        float[] horizon = {0.60f, 0.70f, 0.85f};
        float[] sunDir = {0.5f, 0.9f, 0.0f};
        float[] sunColor = {1.0f, 0.9f, 0.7f};
        // Near and far planes are fixed at 0.1 and 200 and do not follow the configured render
        // distance. Built only for the terrain passes: with no world (title screen) there may be no
        // player to take it from.
        Camera cam = world == null ? null : new Camera(camera.position(), camera.yaw(), camera.pitch(),
            camera.fovYDegrees(), camera.aspect(), 0.1f, 200f);

        // Sky writes scene first with no inputs; the terrain passes added after it draw over it in
        // the same target.
        fb.pass("sky", List.of(), List.of(scene), surfaceWidth, surfaceHeight, ctx ->
            sky.render(ctx, zenith, horizon, sunDir, sunColor, sunIntensity));

        // With no world, the graph holds only sky and post, and no chunk scheduling happens above.
        if (world != null) {
            fb.pass("terrain-opaque", List.of(), List.of(scene, depth), surfaceWidth, surfaceHeight, ctx ->
                chunks.renderOpaque(ctx, cam, FogParameters.NONE));
            // Translucent terrain is added after opaque, so it blends over the opaque geometry
            // already in scene.
            fb.pass("terrain-translucent", List.of(), List.of(scene, depth), surfaceWidth, surfaceHeight, ctx ->
                chunks.renderTranslucent(ctx, cam));
        }

        // Only pass that reads scene, so it depends on every writer above and runs last.
        fb.pass("post", List.of(scene), List.of(present), surfaceWidth, surfaceHeight, ctx ->
            post.render(ctx, ctx.texture(scene), grading));

        // 4. Build + 5. Execute (the last pass writes imported `present`).
        fb.build();
        // Graph must be built before execute; every pass lambda runs here, not at the pass()
        // calls.
        frameGraph.execute(queue);
    }

    private void scheduleNearbyChunks(WorldAccess world, CameraAccess camera) {
        Vec3 pos = camera.position();
        // Floor division keeps negative coordinates in the correct 16-block section, for example x
        // = -1 gives section -1, not 0.
        int cx = (int) Math.floor(pos.x() / 16.0);
        int cy = (int) Math.floor(pos.y() / 16.0);
        int cz = (int) Math.floor(pos.z() / 16.0);
        int radius = 4;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -radius; dy <= radius; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    int sx = cx + dx, sy = cy + dy, sz = cz + dz;
                    if (world.isSectionLoaded(sx, sy, sz)) {
                        VoxelDataSource data = world.sectionData(sx, sy, sz);
                        // Rebuilds are requested for every loaded nearby section on each frame,
                        // not only changed ones.
                        if (data != null) chunks.scheduleRebuild(sx, sy, sz, data);
                    }
                }
    }

    private void ensurePresentTarget(ResourceManager resources, int w, int h) {
        if (presentTarget != null && (presentTarget.width() != w || presentTarget.height() != h)) {
            resources.textures().releaseTexture(presentTarget);
            presentTarget = null;
        }
        if (presentTarget == null) {
            presentTarget = resources.textures().create(GfxTextureInfo.of(w, h,
                GfxFormat.RGBA8_UNORM, GfxTextureUsage.RENDER_TARGET.bit()));
        }
    }

    /** The owned present target. */
    public GfxTexture presentTarget() {
        return presentTarget;
    }

    public ChunkRenderer chunks() {
        return chunks;
    }

    public FrameGraph frameGraph() {
        return frameGraph;
    }

    public void dispose() {
        // The frame graph is closed before the resources its passes used are disposed.
        frameGraph.close();
        post.dispose();
        fullscreen.dispose(resources.meshes());
        tasks.close();
        if (presentTarget != null) {
            // The present target is released last and nulled so a repeated dispose does not
            // release it twice.
            resources.textures().releaseTexture(presentTarget);
            presentTarget = null;
        }
    }
}
