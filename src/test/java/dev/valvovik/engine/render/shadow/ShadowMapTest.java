/*
 * Checks that ShadowMap.render draws every section of a ChunkRenderer under one light matrix, with
 * the pipeline's cull mode set to NONE. It also checks that lightMatrix maps the scene centre to
 * the middle of normalized device space and gives points nearer the sun a smaller depth. Sections
 * and frames come from the NullFrames helpers.
 */
package dev.valvovik.engine.render.shadow;

import static dev.valvovik.engine.render.chunk.NullFrames.assertUniform;
import static dev.valvovik.engine.render.chunk.NullFrames.frame;
import static dev.valvovik.engine.render.chunk.NullFrames.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.render.chunk.ChunkRenderer;
import dev.valvovik.engine.render.chunk.NullFrames;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShadowMapTest {
    private static final Vec3 SUN = new Vec3(0.3f, -1f, 0.2f);
    private static final Vec3 CENTRE = new Vec3(8f, 8f, 40f);
    private final ResourceManager resources = NullFrames.resources();
    private final ShadowMap shadow = new ShadowMap(resources.device(), resources.textures(), resources.pipelines(), 256);

    @Test
    void shadowPassDrawsEverySectionWithTheLightMatrix() {
        // Section 4 would be behind ChunkRendererTest's camera, but render takes no camera, so
        // both sections are drawn.
        ChunkRenderer chunks = NullFrames.stoneSections(resources, 0, 4);
        float[] light = shadow.lightMatrix(SUN, CENTRE, 64f);
        NullCommandBuffer commands = frame(resources, ctx -> shadow.render(ctx, chunks, light));
        assertEquals(List.of("BIND_PIPELINE", "SET_UNIFORM_MAT4",
                "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER", "DRAW_INDEXED",
                "BIND_VERTEX_BUFFER", "BIND_INDEX_BUFFER", "DRAW_INDEXED"), names(commands));
        List<NullCommandBuffer.Command> trace = commands.trace();
        // The chunk opaque pass uses back-face culling, while the shadow pipeline culls nothing.
        assertEquals(GfxCullMode.NONE, ((GfxGraphicsPipeline) trace.get(1).payload()).state().cullMode());
        assertUniform(trace.get(2), "uLightMVP", light);
    }

    @Test
    void lightMatrixCentresTheSceneAndPutsWhatIsNearerTheSunInFront() {
        float[] light = shadow.lightMatrix(SUN, CENTRE, 64f);
        float[] centre = ndc(light, CENTRE);
        assertEquals(0f, centre[0], 1e-4f);
        assertEquals(0f, centre[1], 1e-4f);
        // The centre's depth lies strictly inside the -1..1 clip range.
        assertTrue(centre[2] > -1f && centre[2] < 1f);
        // SUN points from the sun toward the scene, so subtracting 32 units along it moves the
        // point toward the sun, and its depth must come out smaller.
        float[] sunward = ndc(light, CENTRE.sub(SUN.normalized().scale(32f)));
        assertTrue(sunward[2] < centre[2]);
    }

    private static float[] ndc(float[] m, Vec3 p) {
        float[] v = {p.x(), p.y(), p.z(), 1f};
        float[] clip = new float[4];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // The matrix is column-major, so the element in row `row` and column `col` is at
                // m[col * 4 + row]. Dividing by w afterwards gives normalized device coordinates.
                clip[row] += m[col * 4 + row] * v[col];
            }
        }
        return new float[] {clip[0] / clip[3], clip[1] / clip[3], clip[2] / clip[3]};
    }
}
