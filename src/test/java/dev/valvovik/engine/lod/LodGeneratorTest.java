package dev.valvovik.engine.lod;

import static dev.valvovik.engine.voxel.TestVoxels.STONE;
import static dev.valvovik.engine.voxel.TestVoxels.assertQuadsFaceOutward;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.voxel.TestVoxels;

import org.junit.jupiter.api.Test;

class LodGeneratorTest {
    @Test
    void macroCubesSitAtTheSectionsPlaceWithOutwardFaces() {
        // Section (1, 0, -1) starts at block (16, 0, -16); at LOD_2 one stone fills a 4-block cube.
        TestVoxels one = new TestVoxels().put(17, 2, -15, STONE);
        // At LOD_2 the stone fills x 16..20, y 0..4, z -16..-12. That makes 6 faces centred at
        // (18, 2, -14).
        assertQuadsFaceOutward(new LodGenerator(1, 0, -1, one, LodLevel.LOD_2).mesh().opaque(), 6,
                new Vec3(18f, 2f, -14f));
        // Macro-blocks side by side along Z hide the face between them.
        TestVoxels pair = new TestVoxels().put(16, 0, -16, STONE).put(16, 0, -12, STONE);
        // Two cubes have 12 faces, minus the 2 that touch, giving 10. Together they span z
        // -16..-8, centred at -12.
        assertQuadsFaceOutward(new LodGenerator(1, 0, -1, pair, LodLevel.LOD_2).mesh().opaque(), 10,
                new Vec3(18f, 2f, -12f));
        // A section with no blocks gives null, not an empty mesh.
        assertNull(new LodGenerator(1, 0, -1, new TestVoxels(), LodLevel.LOD_2).mesh().opaque());
    }
}
