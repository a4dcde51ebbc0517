/*
 * Checks that EntityRenderer draws only the entities in front of the camera. Each draw gets an MVP
 * that applies scale, pitch, yaw and translation before the camera's view-projection. A removed
 * entity is no longer drawn, and a large entity that is only partly on screen still is. The MVP is
 * checked by applying it, and the bare view-projection, to points and comparing the clip-space
 * results.
 */
package dev.valvovik.engine.render.entity;

import static dev.valvovik.engine.render.NullFrame.types;
import static dev.valvovik.engine.render.NullFrame.uniform;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.render.NullFrame;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer.Command;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityRendererTest {
    @Test
    void drawsEachVisibleEntityWithItsScaledPitchedYawedTranslatedMvp(@TempDir Path dir) {
        try (NullFrame frame = new NullFrame(dir)) {
            MeshBuilder builder = new MeshBuilder(VertexFormat.POSITION_COLOR_UV_LIGHT);
            for (int i = 0; i < 4; i++) {
                // i & 1 and i >> 1 give the corners (0,0), (1,0), (0,1) and (1,1) at z = 0 for i =
                // 0..3.
                builder.positionColorUvLight(i & 1, i >> 1, 0, 1, 1, 1, 1, 0, 0, 1, 1);
            }
            // quad(0, 1, 3, 2) walks the corners in order around the square: (0,0), (1,0), (1,1),
            // (0,1).
            Mesh mesh = frame.resources().meshes().createMesh(builder.quad(0, 1, 3, 2).end());
            EntityRenderer renderer = new EntityRenderer(frame.resources().pipelines());
            float quarter = (float) (Math.PI / 2);
            // The returned id is kept so this entity can be removed later.
            long visible = renderer.addEntity(mesh, new Vec3(0, 0, -10), quarter, quarter, 2f);
            renderer.addEntity(mesh, new Vec3(0, 0, 10), 0f, 0f, 1f);
            // At the origin looking along -Z: the second entity is behind the camera.
            Camera camera = new Camera(new Vec3(0, 0, 0), 0f, 0f, 70f, 1f, 0.1f, 100f);
            // The recorded list starts at BIND_PIPELINE, with no render-pass begin. Only one draw
            // appears, because the entity at z = 10 is skipped.
            List<Command> trace = frame.record(ctx -> renderer.renderOpaque(ctx, camera));

            assertEquals(List.of("BIND_PIPELINE", "SET_UNIFORM_MAT4", "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER",
                    "DRAW_INDEXED"), types(trace));
            assertEquals(mesh.vertexLayout(), ((GfxGraphicsPipeline) trace.get(0).payload()).vertexLayout());
            assertSame(mesh.vertexBuffer(), ((Object[]) trace.get(2).payload())[1]);
            assertSame(mesh.indexBuffer(), trace.get(3).payload());
            // One quad of two triangles gives six indices, drawn once.
            assertArrayEquals(new int[] {6, 1}, (int[]) trace.get(4).payload());

            // Scale 2, pitch a quarter turn about X, yaw a quarter turn about Y, then move to (0,0,-10):
            // local +X ends at (0,0,-12) and local +Y at (2,0,-10).
            float[] mvp = uniform(trace, 1, "uMVP");
            // Comparing MVP × local point with viewProj × expected world point checks the model
            // transform without depending on the matrix's internal layout.
            float[] viewProj = camera.projectionMatrix().multiply(camera.viewMatrix()).toArray();
            assertArrayEquals(transform(viewProj, 0, 0, -12), transform(mvp, 1, 0, 0), 1e-4f);
            assertArrayEquals(transform(viewProj, 2, 0, -10), transform(mvp, 0, 1, 0), 1e-4f);

            // After removal nothing is recorded at all, not even the pipeline bind.
            renderer.removeEntity(visible);
            assertTrue(frame.record(ctx -> renderer.renderOpaque(ctx, camera)).isEmpty());
            // Scaled 8 at x = -12 the quad spans x -12..-4, partly on screen (which ends near x = -7).
            renderer.addEntity(mesh, new Vec3(-12, 0, -10), 0f, 0f, 8f);
            assertTrue(types(frame.record(ctx -> renderer.renderOpaque(ctx, camera))).contains("DRAW_INDEXED"));
        }
    }

    /** Column-major matrix times the point (x, y, z, 1). */
    private static float[] transform(float[] m, float x, float y, float z) {
        float[] r = new float[4];
        for (int row = 0; row < 4; row++) {
            // In a column-major array, element (row, col) sits at m[col * 4 + row]. Column 3 is
            // added whole because w = 1. The result stays in clip space, with no division by w.
            r[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row];
        }
        return r;
    }
}
