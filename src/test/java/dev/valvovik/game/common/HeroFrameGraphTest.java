package dev.valvovik.game.common;

import dev.valvovik.engine.ValvoVik;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.game.api.CameraAccess;
import dev.valvovik.game.api.WorldAccess;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.nullbackend.NullCommandQueue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HeroFrameGraphTest {

    @Test
    void terrainPassesDrawOverTheSkyWithADepthTarget(@TempDir Path dir) {
        ValvoVik engine = ValvoVik.create(dir.resolve("hero-renderer.json"), "null");
        engine.start();
        HeroFrameRenderer hero = new HeroFrameRenderer(engine);
        NullCommandQueue queue = (NullCommandQueue) engine.device().createCommandQueue();
        CameraAccess camera = new CameraAccess() {
            @Override public Vec3 position() { return new Vec3(0f, 0f, 0f); }
            @Override public float yaw() { return 0f; }
            @Override public float pitch() { return 0f; }
            @Override public float fovYDegrees() { return 70f; }
            @Override public float aspect() { return 1f; }
        };
        WorldAccess world = new WorldAccess() {
            @Override public VoxelDataSource sectionData(int x, int y, int z) { return null; }
            @Override public boolean isSectionLoaded(int x, int y, int z) { return false; }
        };
        hero.renderFrame(queue, camera, world, 16, 16);

        // sky, terrain-opaque, terrain-translucent, post: (load op, is depth) per attachment.
        List<List<String>> passes = queue.submittedBuffers().get(0).trace().stream()
                .filter(c -> c.typeName().equals("BEGIN_RENDER_PASS"))
                .map(c -> ((GfxRenderPassInfo) c.payload()).attachments().stream()
                        .map(a -> a.loadOp() + (a.depth() ? " depth" : "")).toList())
                .toList();
        assertEquals(List.of(
                List.of("CLEAR"),
                List.of("LOAD", "CLEAR depth"),
                List.of("LOAD", "LOAD depth"),
                List.of("CLEAR")), passes);
        hero.dispose();
        engine.shutdown();
    }
}
