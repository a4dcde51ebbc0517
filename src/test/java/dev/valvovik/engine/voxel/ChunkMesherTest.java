package dev.valvovik.engine.voxel;

import static dev.valvovik.engine.voxel.TestVoxels.GLASS;
import static dev.valvovik.engine.voxel.TestVoxels.STONE;
import static dev.valvovik.engine.voxel.TestVoxels.assertQuadsFaceOutward;
import static dev.valvovik.engine.voxel.TestVoxels.position;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.MeshBuilder;

import org.junit.jupiter.api.Test;

class ChunkMesherTest {
    @Test
    void blocksEmitTheirVisibleFacesOutwardAtTheirWorldPlace() {
        // Section (-1, 2, 3) starts at block (-16, 32, 48).
        SectionMeshData lone = new ChunkMesher(-1, 2, 3, new TestVoxels().put(-11, 38, 55, STONE)).mesh();
        assertNull(lone.translucent());
        // A lone block shows all six faces.
        assertQuadsFaceOutward(lone.opaque(), 6, new Vec3(-10.5f, 38.5f, 55.5f));
        // 24 vertices = 6 faces x 4. Each vertex lies within 0.5 of the centre, so all sit on the
        // unit cube.
        for (int i = 0; i < 24; i++) {
            Vec3 p = position(lone.opaque(), i);
            assertEquals(-10.5f, p.x(), 0.5f);
            assertEquals(38.5f, p.y(), 0.5f);
            assertEquals(55.5f, p.z(), 0.5f);
        }
        // Two stones touching along Z hide the face between them; the other ten face out of the pair.
        SectionMeshData pair = new ChunkMesher(-1, 2, 3,
                new TestVoxels().put(-11, 38, 55, STONE).put(-11, 38, 56, STONE)).mesh();
        // The centre is z = 56, the shared face between the two blocks.
        assertQuadsFaceOutward(pair.opaque(), 10, new Vec3(-10.5f, 38.5f, 56f));
        // Glass is not opaque: glass next to glass keeps both faces, and so does stone next to
        // glass, while glass hides nothing of its own behind stone.
        SectionMeshData glass = new ChunkMesher(0, 0, 0,
                new TestVoxels().put(1, 1, 1, GLASS).put(2, 1, 1, GLASS)).mesh();
        assertNull(glass.opaque());
        // 12 faces = 6 for each glass block.
        assertEquals(12 * 4, glass.translucent().vertexCount());
        SectionMeshData mixed = new ChunkMesher(0, 0, 0,
                new TestVoxels().put(1, 1, 1, STONE).put(2, 1, 1, GLASS)).mesh();
        assertEquals(6 * 4, mixed.opaque().vertexCount());
        // Stone keeps all 6 faces next to glass. Glass drops only the face against stone, leaving
        // 5.
        assertEquals(5 * 4, mixed.translucent().vertexCount());
    }

    @Test
    void faceTakesTheLightOfTheCellItFaces() {
        // Light 15 above y = 0, 3 in the other air cells, 0 inside the block.
        TestVoxels world = new TestVoxels() {
            @Override
            public int light(int x, int y, int z) {
                return blockId(x, y, z) != 0 ? 0 : y > 0 ? 15 : 3;
            }
        }.put(0, 0, 0, STONE);
        MeshBuilder.MeshData mesh = new ChunkMesher(0, 0, 0, world).mesh().opaque();
        int flats = 0;
        for (int quad = 0; quad < 6; quad++) {
            float y = position(mesh, quad * 4).y();
            // Vertices 0 and 2 are opposite corners, so a shared y means the quad is horizontal.
            boolean flat = position(mesh, quad * 4 + 2).y() == y;
            // The red colour byte follows the three position floats at byte 12 of the vertex.
            int red = mesh.vertices()[quad * 4 * mesh.format().stride() + 12] & 0xFF;
            flats += flat ? 1 : 0;
            if (flat && y == 1f) {
                // Top: red 0.5 x light (15 + 1) / 16 x shade 1.0.
                assertEquals((int) (0.5f * 255f), red);
            } else if (flat) {
                // Bottom: red 0.5 x light (3 + 1) / 16 x shade 0.5.
                assertEquals((int) (0.5f * 0.25f * 0.5f * 255f), red);
            }
        }
        // Only the top and bottom faces are horizontal.
        assertEquals(2, flats);
    }
}
