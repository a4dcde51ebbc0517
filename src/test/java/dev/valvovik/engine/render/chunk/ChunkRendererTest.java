/*
 * Tests ChunkRenderer on the null graphics backend. A rebuild scheduled on a TaskGraph yields a
 * mesh that is drawn only after update() takes it in. renderOpaque then records a fixed command
 * sequence carrying the camera's view-projection and fog uniforms. Other tests follow one section
 * as it leaves and re-enters the view and as it is marked occluded, draw several sections with one
 * indirect call, and check that unload and clear drop builds that are still pending. Each frame is
 * recorded through NullFrames.frame and checked by command name and payload.
 */
package dev.valvovik.engine.render.chunk;

import static dev.valvovik.engine.render.chunk.NullFrames.assertUniform;
import static dev.valvovik.engine.render.chunk.NullFrames.frame;
import static dev.valvovik.engine.render.chunk.NullFrames.names;
import static dev.valvovik.engine.render.chunk.NullFrames.stoneSections;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.render.FogParameters;
import dev.valvovik.engine.render.batch.IndirectBatch;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.task.TaskGraph;
import dev.valvovik.engine.voxel.TestVoxels;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChunkRendererTest {
    // Yaw 0 looks along -Z: from z = 40, sections (0, 0, z <= 1) are ahead and (0, 0, 4) behind.
    private static final Camera AHEAD = new Camera(new Vec3(8f, 8f, 40f), 0f, 0f, 70f, 1f, 0.1f, 200f);
    /**
     * Yaw π looks along +Z from z = 40, so sections with z <= 1 are behind this camera.
     */
    private static final Camera TURNED = new Camera(new Vec3(8f, 8f, 40f), (float) Math.PI, 0f, 70f, 1f, 0.1f, 200f);
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own null device
     * and mesh counts.
     */
    private final ResourceManager resources = NullFrames.resources();

    @Test
    void rebuildsInTheBackgroundThenDrawsTheSectionWithCameraMatrixAndFog() throws InterruptedException {
        // The default TaskGraph runs the build away from the test thread, and try-with-resources
        // closes it when the test ends.
        try (TaskGraph tasks = new TaskGraph()) {
            ChunkRenderer chunks = new ChunkRenderer(resources.meshes(), resources.pipelines(), tasks);
            chunks.scheduleRebuild(0, 0, 0, new TestVoxels().put(8, 8, 8, TestVoxels.STONE));
            // The test polls every 5 ms for up to ten seconds, given in nanoseconds, instead of
            // blocking. If the build never finishes, the assertions below fail rather than hang.
            long deadline = System.nanoTime() + 10_000_000_000L;
            while (chunks.completedRebuilds() < 1 && System.nanoTime() < deadline) {
                Thread.sleep(5);
            }
            // The built mesh is taken in on the render thread, by update().
            assertEquals(0, chunks.sectionCount());
            // update() moves the finished build into the drawable sections.
            chunks.update();
            FogParameters fog = new FogParameters(true, 0.02f, 16f, 96f, 0.7f, 0.8f, 0.9f);
            NullCommandBuffer commands = frame(resources, ctx -> chunks.renderOpaque(ctx, AHEAD, fog));
            assertEquals(List.of("BIND_PIPELINE", "SET_UNIFORM_MAT4", "SET_UNIFORM_1F", "SET_UNIFORM_1F",
                    "SET_UNIFORM_1F", "SET_UNIFORM_1F", "SET_UNIFORM_3F", "SET_UNIFORM_3F",
                    "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER", "DRAW_INDEXED"), names(commands));
            // The raw trace still begins with BEGIN_RENDER_PASS, so each index is one higher than
            // in names(). Index 1 is the pipeline, 2 the MVP, 3 to 6 the four 1F fog uniforms, 7
            // the fog colour, 8 the camera position and 11 the draw.
            List<NullCommandBuffer.Command> trace = commands.trace();
            assertEquals(GfxCullMode.BACK, ((GfxGraphicsPipeline) trace.get(1).payload()).state().cullMode());
            // The expected MVP is projection times view, compared within NullFrames' 1e-5
            // tolerance.
            assertUniform(trace.get(2), "uMVP", AHEAD.projectionMatrix().multiply(AHEAD.viewMatrix()).toArray());
            assertUniform(trace.get(3), "uFogEnabled", 1f);
            assertUniform(trace.get(6), "uFogEnd", 96f);
            assertUniform(trace.get(7), "uFogColor", 0.7f, 0.8f, 0.9f);
            assertUniform(trace.get(8), "uCameraPos", 8f, 8f, 40f);
            // One stone: six quads of two triangles.
            assertArrayEquals(new int[] {36, 1}, (int[]) trace.get(11).payload());
        }
    }

    @Test
    void sectionThatLeavesTheViewIsDrawnAgainWhenItComesBackUnlessOccluded() {
        ChunkRenderer chunks = stoneSections(resources, 0);
        assertEquals(1, draws(chunks, AHEAD));
        // While the camera faces away, the section is skipped on every frame. On turning back it
        // is drawn again, so being out of view leaves no lasting mark.
        for (int frame = 0; frame < 3; frame++) {
            assertEquals(0, draws(chunks, TURNED));
        }
        assertEquals(1, draws(chunks, AHEAD));
        // Reported occluded for two frames: skipped while occlusion culling is on.
        chunks.visibility().markCulled(0, 0, 0);
        // Two marks in a row make the renderer skip the section on the next frame.
        chunks.visibility().markCulled(0, 0, 0);
        assertEquals(0, draws(chunks, AHEAD));
        // With occlusion culling off, the marks are ignored and the section draws again.
        chunks.setOcclusionEnabled(false);
        assertEquals(1, draws(chunks, AHEAD));
    }

    @Test
    void indirectPathNeedsABatchAndDrawsTheSectionsInViewInOneCall() {
        ChunkRenderer chunks = stoneSections(resources, 0, -1, 4);
        // Without a batch the call throws IllegalStateException before it uses the context, so
        // passing null is enough here.
        assertThrows(IllegalStateException.class, () -> chunks.renderOpaqueIndirect(null, AHEAD));
        chunks.setIndirectBatch(new IndirectBatch(resources.buffers(), 8));
        NullCommandBuffer commands = frame(resources, ctx -> chunks.renderOpaqueIndirect(ctx, AHEAD));
        assertEquals(List.of("BIND_PIPELINE", "SET_UNIFORM_MAT4", "DRAW_INDEXED_INDIRECT"), names(commands));
        // Index 3 of the trace is the indirect draw. The third payload element is 2, matching the
        // two sections (z 0 and -1) in front of the camera; section 4 is behind it.
        assertEquals(2, ((Object[]) commands.trace().get(3).payload())[2]);
        // With every section behind the camera nothing is bound or drawn.
        Camera past = AHEAD.withPosition(new Vec3(8f, 8f, -100f));
        // An empty list means not even the pipeline was bound.
        assertEquals(List.of(), names(frame(resources, ctx -> chunks.renderOpaqueIndirect(ctx, past))));
    }

    @Test
    void unloadAndClearDropBuildsStillRunningOrNotYetTakenIn() {
        // TaskGraph(builds::add) only queues each build, so the test decides when, and whether,
        // each one runs.
        List<Runnable> builds = new ArrayList<>();
        ChunkRenderer chunks = new ChunkRenderer(resources.meshes(), resources.pipelines(), new TaskGraph(builds::add));
        // The stones at z 8 and z 24 fall in sections z = 0 and z = 1, 16 blocks apart.
        TestVoxels stones = new TestVoxels().put(8, 8, 8, TestVoxels.STONE).put(8, 8, 24, TestVoxels.STONE);
        chunks.scheduleRebuild(0, 0, 0, stones);
        chunks.scheduleRebuild(0, 0, 1, stones);
        // Section 0's build finishes before the unload and clear, so its result waits to be taken
        // in.
        builds.get(0).run();
        chunks.unload(0, 0, 1);
        // clear() must also drop section 0's finished but not yet taken-in result.
        chunks.clear();
        // Section 1's build runs only after it was unloaded, so its result arrives late.
        builds.get(1).run();
        // Neither late result may become a section, and a mesh count of 0 means no mesh is left
        // allocated.
        chunks.update();
        assertEquals(0, chunks.sectionCount());
        assertEquals(0, resources.meshes().liveCount());
    }

    /** One frame as HeroFrameRenderer records it: opaque, then translucent. */
    private int draws(ChunkRenderer chunks, Camera camera) {
        // drawCount sums both passes, so 0 means neither the opaque nor the translucent pass drew
        // the section.
        return frame(resources, ctx -> {
            chunks.renderOpaque(ctx, camera, FogParameters.NONE);
            chunks.renderTranslucent(ctx, camera);
        }).drawCount();
    }
}
