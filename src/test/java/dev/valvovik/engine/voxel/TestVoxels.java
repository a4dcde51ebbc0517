package dev.valvovik.engine.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.render.RenderLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test world: the blocks put into it, air elsewhere; full light in air, none in blocks. */
public class TestVoxels implements VoxelDataSource {
    public static final int STONE = 1;
    public static final int GLASS = 2;
    private final BlockCatalog catalog = new BlockCatalogBuilder()
            .register(STONE, new BlockType("stone", true, true, 0.5f, 0.5f, 0.5f))
            .register(GLASS, new BlockType("glass", true, false, RenderLayer.TRANSLUCENT, 1f, 1f, 1f));
    /**
     * List keys compare by value, so List.of(x, y, z) works as a coordinate key. Putting the same
     * coordinate again replaces its id.
     */
    private final Map<List<Integer>, Integer> ids = new HashMap<>();

    public TestVoxels put(int x, int y, int z, int id) {
        ids.put(List.of(x, y, z), id);
        return this;
    }

    @Override
    public int blockId(int x, int y, int z) {
        // Coordinates never put are air, id 0.
        return ids.getOrDefault(List.of(x, y, z), 0);
    }

    @Override
    public int light(int x, int y, int z) {
        return blockId(x, y, z) == 0 ? 15 : 0;
    }

    @Override
    public BlockCatalog catalog() {
        return catalog;
    }

    /** Vertex {@code i}'s position in a POSITION_COLOR_UV_LIGHT mesh. */
    public static Vec3 position(MeshBuilder.MeshData mesh, int i) {
        ByteBuffer b = ByteBuffer.wrap(mesh.vertices()).order(ByteOrder.nativeOrder());
        // Position comes first in the vertex: three floats at offsets 0, 4 and 8.
        int at = i * mesh.format().stride();
        return new Vec3(b.getFloat(at), b.getFloat(at + 4), b.getFloat(at + 8));
    }

    /**
     * Asserts the mesh holds {@code quads} quads and that every triangle is counter-clockwise (the
     * GL front face) seen from outside a solid centred on {@code centre}: its normal points away.
     */
    public static void assertQuadsFaceOutward(MeshBuilder.MeshData mesh, int quads, Vec3 centre) {
        // Each quad has 4 vertices and two triangles of 3 indices.
        assertEquals(quads * 4, mesh.vertexCount());
        assertEquals(quads * 6, mesh.indexCount());
        int[] idx = mesh.indices();
        for (int t = 0; t < idx.length; t += 3) {
            Vec3 a = position(mesh, idx[t]);
            Vec3 b = position(mesh, idx[t + 1]);
            Vec3 c = position(mesh, idx[t + 2]);
            // Edge ab x edge ac follows the right-hand rule, so a counter-clockwise triangle seen
            // from outside yields a normal pointing away. A degenerate triangle gives a zero
            // normal and fails the check.
            Vec3 normal = b.sub(a).cross(c.sub(a));
            Vec3 mid = a.add(b).add(c).scale(1f / 3f);
            // Comparing against the midpoint is only meaningful for a convex solid around the
            // centre.
            assertTrue(normal.dot(mid.sub(centre)) > 0, "triangle " + t / 3 + " faces inward or lies inside");
        }
    }
}
