/*
 * Runs HeroFrameRenderer on an engine started with the null backend, whose command queue records
 * each submitted command so the test can inspect the render passes. One test uses a world that
 * loads no sections and records which section rows it is asked about, to show the renderer looks
 * at the ground's section below the camera. It also checks the attachments' load ops across the
 * sky, terrain and post passes. The other test shows the present target follows a change in
 * surface size between frames.
 */
package dev.valvovik.game.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.ValvoVik;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.game.api.CameraAccess;
import dev.valvovik.game.api.WorldAccess;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.nullbackend.NullCommandQueue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeroFrameRendererTest {
    @Test
    void asksForTheGroundBelowAndDrawsTerrainOverTheSkyWithADepthTarget(@TempDir Path dir) {
        ValvoVik engine = ValvoVik.create(dir.resolve("c.json"), "null");
        engine.start();
        HeroFrameRenderer hero = new HeroFrameRenderer(engine);
        Set<Integer> askedY = new HashSet<>();
        // The world loads nothing, so no terrain is meshed; it only records which section y values
        // are queried.
        WorldAccess world = new WorldAccess() {
            @Override
            public VoxelDataSource sectionData(int x, int y, int z) {
                return null;
            }

            @Override
            public boolean isSectionLoaded(int x, int y, int z) {
                askedY.add(y);
                return false;
            }
        };
        // A few blocks over the boundary into section y 1; the ground's section is y 0.
        CameraAccess camera = new CameraAccess() {
            public Vec3 position() { return new Vec3(8f, 19f, 8f); }
            public float yaw() { return 0f; }
            public float pitch() { return 0f; }
            public float fovYDegrees() { return 70f; }
            public float aspect() { return 1f; }
        };
        // The null queue keeps each submitted buffer's trace, which the pass check below reads.
        NullCommandQueue queue = (NullCommandQueue) engine.device().createCommandQueue();
        hero.renderFrame(queue, camera, world, 4, 4);
        assertTrue(askedY.contains(0));

        // sky, terrain-opaque, terrain-translucent, post: (load op, is depth) per attachment.
        List<List<String>> passes = queue.submittedBuffers().get(0).trace().stream()
                .filter(c -> c.typeName().equals("BEGIN_RENDER_PASS"))
                .map(c -> ((GfxRenderPassInfo) c.payload()).attachments().stream()
                        .map(a -> a.loadOp() + (a.depth() ? " depth" : "")).toList())
                .toList();
        // Sky clears colour, opaque terrain keeps that colour and clears depth, translucent
        // terrain keeps both, and post clears its own target.
        assertEquals(List.of(
                List.of("CLEAR"),
                List.of("LOAD", "CLEAR depth"),
                List.of("LOAD", "LOAD depth"),
                List.of("CLEAR")), passes);
        // The renderer is disposed before the engine shuts down.
        hero.dispose();
        engine.shutdown();
    }

    @Test
    void afterAResizeThePresentTargetHasTheNewSurfaceSize(@TempDir Path dir) {
        ValvoVik engine = ValvoVik.create(dir.resolve("c.json"), "null");
        engine.start();
        HeroFrameRenderer hero = new HeroFrameRenderer(engine);
        // A null camera and world are accepted for a frame.
        hero.renderFrame(engine.device().createCommandQueue(), null, null, 4, 4);
        hero.renderFrame(engine.device().createCommandQueue(), null, null, 8, 6);
        // The second frame's 8x6 size replaced the first frame's 4x4 target.
        assertEquals(List.of(8, 6), List.of(hero.presentTarget().width(), hero.presentTarget().height()));
        hero.dispose();
        engine.shutdown();
    }
}
