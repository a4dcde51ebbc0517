/*
 * Fills a RenderList with items built from three-vertex meshes and records its draws inside one
 * NullFrame colour pass at a time. The checks cover selection by layer, culling against the camera
 * frustum, back-to-front order for translucent items and vertex-count draws for unindexed meshes.
 * A final check shows that when nothing is selected, the list records nothing at all.
 */
package dev.valvovik.engine.render.batch;

import static dev.valvovik.engine.render.NullFrame.types;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.math.Aabb;
import dev.valvovik.engine.math.Mat4;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.mesh.MeshManager;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.render.NullFrame;
import dev.valvovik.engine.render.RenderLayer;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer.Command;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderListTest {
    /**
     * At the origin with yaw and pitch 0, looking along -Z, so items at positive z are behind it.
     */
    private static final Camera CAMERA = new Camera(new Vec3(0, 0, 0), 0f, 0f, 70f, 1f, 0.1f, 100f);

    @Test
    void selectsByLayerAndFrustumSortsTranslucentBackToFrontAndDrawsUnindexedMeshesByVertexCount(@TempDir Path dir) {
        try (NullFrame frame = new NullFrame(dir)) {
            MeshManager meshes = frame.resources().meshes();
            Mesh near = mesh(meshes, true);
            Mesh far = mesh(meshes, true);
            Mesh unindexed = mesh(meshes, false);
            RenderList list = new RenderList(frame.resources().pipelines(), new PipelineKey("terrain.vert",
                    "terrain.frag", VertexFormat.POSITION_COLOR_UV_LIGHT.layout(), GfxGraphicsState.transparent()));
            list.add(item(near, -5, RenderLayer.TRANSLUCENT));
            list.add(item(far, -20, RenderLayer.TRANSLUCENT));
            // Its box spans z 19..21, entirely behind the camera, so it is culled.
            list.add(item(near, 20, RenderLayer.TRANSLUCENT)); // behind the camera
            list.add(item(unindexed, -8, RenderLayer.OPAQUE));
            // CUTOUT is drawn by neither renderOpaque nor renderTranslucent.
            list.add(item(far, -6, RenderLayer.CUTOUT)); // drawn by neither method

            // Only the two visible translucent items remain, and each draw is set up with matrix,
            // vertex buffer and index buffer.
            List<Command> translucent = frame.record(ctx -> list.renderTranslucent(ctx, CAMERA));
            assertEquals(List.of("BIND_PIPELINE",
                    "SET_UNIFORM_MAT4", "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER", "DRAW_INDEXED",
                    "SET_UNIFORM_MAT4", "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER", "DRAW_INDEXED"), types(translucent));
            // Command 2 binds far's buffer (z -20) and command 6 binds near's (z -5): the farther
            // item is drawn first.
            assertSame(far.vertexBuffer(), ((Object[]) translucent.get(2).payload())[1]);
            assertSame(near.vertexBuffer(), ((Object[]) translucent.get(6).payload())[1]);

            List<Command> opaque = frame.record(ctx -> list.renderOpaque(ctx, CAMERA));
            // The one opaque mesh has no indices, so it draws without binding an index buffer.
            assertEquals(List.of("BIND_PIPELINE", "SET_UNIFORM_MAT4", "BIND_VERTEX_BUFFER", "DRAW"), types(opaque));
            // {3, 1}: its three vertices, taken from the mesh.
            assertArrayEquals(new int[] {3, 1}, (int[]) opaque.get(3).payload());

            // With nothing to draw, not even the pipeline is bound.
            list.clear();
            // The only item left is CUTOUT, so both render calls select nothing.
            list.add(item(far, -6, RenderLayer.CUTOUT));
            // An empty recording means neither call bound a pipeline.
            assertTrue(frame.record(ctx -> {
                list.renderOpaque(ctx, CAMERA);
                list.renderTranslucent(ctx, CAMERA);
            }).isEmpty());
        }
    }

    private static Mesh mesh(MeshManager meshes, boolean indexed) {
        MeshBuilder builder = new MeshBuilder(VertexFormat.POSITION_COLOR_UV_LIGHT);
        for (int i = 0; i < 3; i++) {
            // i & 1 and i >> 1 put the three vertices at (0,0), (1,0) and (0,1): one triangle.
            builder.positionColorUvLight(i & 1, i >> 1, 0, 1, 1, 1, 1, 0, 0, 1, 1);
        }
        if (indexed) {
            // Indexed meshes get indices 0, 1, 2, so they draw with DRAW_INDEXED.
            builder.index(0).index(1).index(2);
        }
        return meshes.createMesh(builder.end());
    }

    private static RenderItem item(Mesh mesh, float z, RenderLayer layer) {
        // Moved to depth z, with a 2-unit box centred there, so the frustum test and depth sort
        // both follow z.
        return new RenderItem(mesh, Mat4.translation(0, 0, z), new Aabb(-1, -1, z - 1, 1, 1, z + 1), layer);
    }
}
