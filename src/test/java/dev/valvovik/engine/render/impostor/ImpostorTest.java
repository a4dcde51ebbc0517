/*
 * ImpostorGenerator reduces one section to a single colour by averaging the topmost solid block of
 * each non-empty column. ImpostorRenderer draws each impostor in front of the camera as a
 * camera-facing quad and releases that quad mesh on dispose. The anonymous DATA source fills one
 * section with a fixed layout, so both the averaged colour and the billboard placement can be
 * checked against hand-worked numbers.
 */
package dev.valvovik.engine.render.impostor;

import static dev.valvovik.engine.render.NullFrame.types;
import static dev.valvovik.engine.render.NullFrame.uniform;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.render.NullFrame;
import dev.valvovik.engine.render.RenderLayer;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.voxel.BlockCatalog;
import dev.valvovik.engine.voxel.BlockCatalogBuilder;
import dev.valvovik.engine.voxel.BlockType;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.engine.world.SectionCoord;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer.Command;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpostorTest {
    /**
     * Ids 1 to 3 are the only registered blocks. Water is given a translucent render layer and two
     * false flags, and the generator test treats it as not solid.
     */
    private static final BlockCatalog CATALOG = new BlockCatalogBuilder()
            .register(1, new BlockType("grass", true, true, 0.2f, 0.8f, 0.2f))
            .register(2, new BlockType("stone", true, true, 0.6f, 0.6f, 0.6f))
            .register(3, new BlockType("water", false, false, RenderLayer.TRANSLUCENT, 0f, 0f, 1f))
            .build();

    /**
     * Only section (0,0,-3) holds blocks: columns x 0..3 are stone under grass under a water
     * surface, columns x 4..7 are stone, columns x 8..15 are empty.
     */
    private static final VoxelDataSource DATA = new VoxelDataSource() {
        @Override
        public int blockId(int x, int y, int z) {
            // floorDiv by 16 turns world coordinates into section coordinates, and it also handles
            // negatives: z -48..-33 gives -3. Every column at x >= 8 is empty.
            if (Math.floorDiv(x, 16) != 0 || Math.floorDiv(y, 16) != 0 || Math.floorDiv(z, 16) != -3 || x >= 8) {
                return 0;
            }
            if (x < 4) {
                // For x 0..3, y = 15 is water, y = 5 grass, y 0..4 stone and y 6..14 air, so the
                // topmost solid block is the grass at y = 5.
                return y == 15 ? 3 : y == 5 ? 1 : y < 5 ? 2 : 0;
            }
            // For x 4..7 the column is stone up to y = 5 and air above.
            return y <= 5 ? 2 : 0;
        }

        @Override
        public int light(int x, int y, int z) {
            // Every block reports full light.
            return 15;
        }

        @Override
        public BlockCatalog catalog() {
            return CATALOG;
        }
    };

    @Test
    void generatorAveragesTheTopmostSolidBlockOfEachFilledColumn() {
        // Half the filled columns show grass (water is not solid), half stone; empty columns do not count.
        assertArrayEquals(new float[] {0.4f, 0.7f, 0.4f}, new ImpostorGenerator().generateColor(0, 0, -3, DATA), 1e-6f);
        // Section (0,0,-2) holds no blocks, and the generator returns null for it.
        assertNull(new ImpostorGenerator().generateColor(0, 0, -2, DATA));
    }

    @Test
    void rendersOneCameraFacingQuadPerVisibleImpostor(@TempDir Path dir) {
        try (NullFrame frame = new NullFrame(dir)) {
            ImpostorRenderer renderer = new ImpostorRenderer(frame.resources().pipelines(), frame.resources().meshes());
            // At the centre of section (0,0,0) looking along -Z: section (0,0,3) is behind the camera.
            Camera camera = new Camera(new Vec3(8, 8, 8), 0f, 0f, 70f, 1f, 0.1f, 200f);
            float[] color = new ImpostorGenerator().generateColor(0, 0, -3, DATA);
            List<Impostor> impostors = List.of(
                    new Impostor(new SectionCoord(0, 0, 3), new float[] {1, 0, 0}, 1f),
                    new Impostor(new SectionCoord(0, 0, -3), color, 1f));
            // The impostor at section z = 3 is behind the camera, so the trace holds a single
            // draw.
            List<Command> trace = frame.record(ctx -> renderer.render(ctx, camera, impostors));

            assertEquals(List.of("BIND_PIPELINE", "SET_UNIFORM_MAT4", "SET_UNIFORM_3F", "SET_UNIFORM_3F",
                    "SET_UNIFORM_3F", "SET_UNIFORM_3F", "SET_UNIFORM_2F",
                    "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER", "DRAW_INDEXED"), types(trace));
            assertEquals(VertexFormat.POSITION.layout(), ((GfxGraphicsPipeline) trace.get(0).payload()).vertexLayout());
            assertArrayEquals(camera.projectionMatrix().multiply(camera.viewMatrix()).toArray(),
                    uniform(trace, 1, "uMVP"), 1e-6f);
            // A camera at yaw 0 and pitch 0 has world +X as its right vector and world +Y as its
            // up vector.
            assertArrayEquals(new float[] {1, 0, 0}, uniform(trace, 2, "uRight"), 1e-6f);
            assertArrayEquals(new float[] {0, 1, 0}, uniform(trace, 3, "uUp"), 1e-6f);
            // Section (0,0,-3) spans x 0..16, y 0..16 and z -48..-32, so its centre is (8, 8,
            // -40).
            assertArrayEquals(new float[] {8, 8, -40}, uniform(trace, 4, "uBillboardCenter"));
            assertArrayEquals(color, uniform(trace, 5, "uColor"));
            // The half size is half of the 16-block section edge on both axes.
            assertArrayEquals(new float[] {8, 8}, uniform(trace, 6, "uHalfSize"));
            assertArrayEquals(new int[] {6, 1}, (int[]) trace.get(9).payload());

            // An empty impostor list records no commands, not even the pipeline bind.
            assertTrue(frame.record(ctx -> renderer.render(ctx, camera, List.of())).isEmpty());
            int live = frame.resources().meshes().liveCount();
            // dispose releases exactly one mesh, the shared quad.
            renderer.dispose(frame.resources().meshes());
            assertEquals(live - 1, frame.resources().meshes().liveCount(), "dispose releases the quad");
        }
    }
}
