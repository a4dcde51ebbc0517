package dev.valvovik.game.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.ValvoVik;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.game.api.CameraAccess;
import dev.valvovik.game.api.WorldAccess;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeroFrameRendererTest {
    @Test
    void groundSectionBelowTheCamerasOwnIsAskedFor(@TempDir Path dir) {
        ValvoVik engine = ValvoVik.create(dir.resolve("c.json"), "null");
        engine.start();
        HeroFrameRenderer hero = new HeroFrameRenderer(engine);
        Set<Integer> askedY = new HashSet<>();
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
        hero.renderFrame(engine.device().createCommandQueue(), camera, world, 4, 4);
        assertTrue(askedY.contains(0));
        hero.dispose();
        engine.shutdown();
    }
}
