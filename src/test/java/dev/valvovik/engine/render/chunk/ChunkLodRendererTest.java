package dev.valvovik.engine.render.chunk;

import static dev.valvovik.engine.render.chunk.NullFrames.assertUniform;
import static dev.valvovik.engine.render.chunk.NullFrames.frame;
import static dev.valvovik.engine.render.chunk.NullFrames.names;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.task.TaskGraph;
import dev.valvovik.engine.voxel.TestVoxels;
import dev.valvovik.engine.world.SectionCoord;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChunkLodRendererTest {
    // Looks along -Z from the middle of section (0, 0, 0).
    private static final Camera CAMERA = new Camera(new Vec3(8f, 8f, 8f), 0f, 0f, 70f, 1f, 0.1f, 200f);
    private final ResourceManager resources = NullFrames.resources();
    // Builds run at once on the calling thread; LOD_1 from 2 sections away, LOD_2 from 4.
    private final ChunkLodRenderer lod = new ChunkLodRenderer(resources.meshes(), resources.pipelines(),
            new TaskGraph(Runnable::run), 2f, 4f);

    @Test
    void buildsTheSectionsLodMeshAndDrawsItWithTheCameraMatrixAfterUpdate() {
        // Five sections away: LOD_2, one 4-block cube for both stones.
        schedule(new SectionCoord(0, 0, -5));
        // The build is done, but its GPU mesh is made by update(), on the render thread.
        assertEquals(0, resources.meshes().liveCount());
        lod.update();
        assertEquals(1, resources.meshes().liveCount());
        NullCommandBuffer commands = frame(resources, ctx -> lod.render(ctx, CAMERA));
        assertEquals(List.of("BIND_PIPELINE", "SET_UNIFORM_MAT4", "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER",
                "DRAW_INDEXED"), names(commands));
        List<NullCommandBuffer.Command> trace = commands.trace();
        assertUniform(trace.get(2), "uMVP", CAMERA.projectionMatrix().multiply(CAMERA.viewMatrix()).toArray());
        assertArrayEquals(new int[] {36, 1}, (int[]) trace.get(5).payload());
    }

    @Test
    void nearSectionKeepsFullDetailAndStartsItsFade() {
        // One section away: FULL, a cube for each stone.
        SectionCoord near = new SectionCoord(0, 0, -1);
        schedule(near);
        lod.update();
        NullCommandBuffer commands = frame(resources, ctx -> lod.render(ctx, CAMERA));
        assertArrayEquals(new int[] {72, 1}, (int[]) commands.trace().get(5).payload());
        // Drawn once: its fade to the level has just started.
        assertEquals(0f, lod.transitions().factor(near));
    }

    @Test
    void unloadDropsTheSectionsBuildWhetherStillRunningOrNotYetTakenIn() {
        List<Runnable> builds = new ArrayList<>();
        ChunkLodRenderer later = new ChunkLodRenderer(resources.meshes(), resources.pipelines(),
                new TaskGraph(builds::add), 2f, 4f);
        SectionCoord done = new SectionCoord(0, 0, -5);
        SectionCoord running = new SectionCoord(0, 0, -6);
        TestVoxels stones = new TestVoxels().put(0, 0, done.worldZ(), TestVoxels.STONE)
                .put(0, 0, running.worldZ(), TestVoxels.STONE);
        later.schedule(done, stones, CAMERA.position());
        later.schedule(running, stones, CAMERA.position());
        builds.get(0).run();
        later.unload(done);
        later.unload(running);
        builds.get(1).run();
        later.update();
        assertEquals(0, later.meshCount());
        assertEquals(0, resources.meshes().liveCount());
    }

    /** Stones at opposite corners of the section's first 4-block macro-block. */
    private void schedule(SectionCoord coord) {
        lod.schedule(coord, new TestVoxels()
                .put(coord.worldX(), coord.worldY(), coord.worldZ(), TestVoxels.STONE)
                .put(coord.worldX() + 3, coord.worldY() + 3, coord.worldZ() + 3, TestVoxels.STONE), CAMERA.position());
    }
}
