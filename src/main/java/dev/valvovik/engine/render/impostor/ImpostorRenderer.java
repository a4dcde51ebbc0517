/*
 * Draws one shared unit quad per impostor as a camera-facing billboard with a flat per-section
 * color. The constructor builds the quad mesh and the pipeline key once. render derives a
 * camera-aligned right/up basis and a view-projection matrix and binds them once. Then, for each
 * impostor that passes a sphere frustum test, it sets center, color and size uniforms and issues
 * an indexed draw. dispose releases the quad through the mesh manager that created it.
 */
package dev.valvovik.engine.render.impostor;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.math.Frustum;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.mesh.MeshManager;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.world.SectionCoord;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;

import java.util.List;

/**
 * Renders impostors — camera-facing colored quads, one per section.
 */
public final class ImpostorRenderer {

    private static final String VERTEX = "impostor.vert";
    private static final String FRAGMENT = "impostor.frag";

    private final PipelineManager pipelines;
    private final PipelineKey key;
    private final Mesh quad;

    public ImpostorRenderer(PipelineManager pipelines, MeshManager meshes) {
        this.pipelines = pipelines;
        this.quad = createQuad(meshes);
        this.key = new PipelineKey(VERTEX, FRAGMENT,
                VertexFormat.POSITION.layout(),
                new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST,
                        GfxCullMode.NONE, false, false, true));
    }

    /**
     * The corners span -1..1 in X and Y on the Z=0 plane, and the quad's two triangles share the
     * four vertices.
     */
    private static Mesh createQuad(MeshManager meshes) {
        MeshBuilder builder = new MeshBuilder(VertexFormat.POSITION, 4);
        builder.position(-1, -1, 0); // bottom-left
        builder.position( 1, -1, 0); // bottom-right
        builder.position( 1,  1, 0); // top-right
        builder.position(-1,  1, 0); // top-left
        builder.quad(0, 1, 2, 3);
        return meshes.createMesh(builder.end());
    }

    public void render(PassContext context, Camera camera, List<Impostor> impostors) {
        // An empty list returns before any pipeline is bound or any uniform is set.
        if (impostors.isEmpty()) return;

        Frustum frustum = camera.frustum();
        Vec3 forward = camera.forward();
        Vec3 up = new Vec3(0, 1, 0);
        // right is perpendicular to both the view direction and world up. Crossing right with
        // forward gives an up vector that tilts with the camera, so the billboard faces the
        // viewer.
        Vec3 right = forward.cross(up).normalized();
        Vec3 billboardUp = right.cross(forward).normalized();

        float[] view = camera.viewMatrix().toArray();
        float[] proj = camera.projectionMatrix().toArray();
        // Column-major product with the projection on the left, result = proj * view in the
        // array's convention.
        float[] mvp = multiply(proj, view);

        // The pipeline and shared uniforms are set once before the loop. uMVP contains no model
        // matrix; each impostor's position is passed through its own center uniform.
        context.commands().bindPipeline(pipelines.get(key));
        context.commands().setUniformMat4("uMVP", mvp);
        context.commands().setUniform3f("uRight", right.x(), right.y(), right.z());
        context.commands().setUniform3f("uUp", billboardUp.x(), billboardUp.y(), billboardUp.z());

        for (Impostor imp : impostors) {
            SectionCoord sc = imp.coord();
            // The center is the section's world origin plus 8 on each axis. The culling sphere
            // radius of 20 exceeds the half-diagonal of about 13.9 (8·√3), so a partly visible
            // section is not dropped.
            Vec3 center = new Vec3(sc.worldX() + 8, sc.worldY() + 8, sc.worldZ() + 8);

            // Simple frustum check on impostor billboard
            if (!frustum.intersectsSphere(center, 20.0f)) continue;

            float[] color = imp.color();
            context.commands().setUniform3f("uBillboardCenter", center.x(), center.y(), center.z());
            context.commands().setUniform3f("uColor", color[0], color[1], color[2]);
            context.commands().setUniform2f("uHalfSize", 8.0f, 8.0f);

            // The same quad buffers are rebound for every draw; only the uniforms set above differ
            // between impostors.
            context.commands().bindVertexBuffer(0, quad.vertexBuffer());
            context.commands().bindIndexBuffer(quad.indexBuffer());
            context.commands().drawIndexed(quad.indexCount(), 1);
        }
    }

    public void dispose(MeshManager meshes) {
        meshes.releaseMesh(quad);
    }

    /**
     * Column-major 4×4 product: element (row, col) sits at col*4+row and sums a's row against b's
     * column. For example, r[0] = a[0]*b[0] + a[4]*b[1] + a[8]*b[2] + a[12]*b[3].
     */
    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += a[k * 4 + row] * b[col * 4 + k];
                r[col * 4 + row] = sum;
            }
        return r;
    }
}
