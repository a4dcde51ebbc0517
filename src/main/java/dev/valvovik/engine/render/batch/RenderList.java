package dev.valvovik.engine.render.batch;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.math.Aabb;
import dev.valvovik.engine.math.Frustum;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.RenderLayer;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.hgfx.GfxCommandBuffer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Immediate-mode draw queue for a single pipeline. {@link #add(RenderItem)
 * add()} appends; {@link #renderOpaque} draws opaque items unsorted; {@link
 * #renderTranslucent} sorts back-to-front for alpha blending. Each
 * {@code renderX} binds the pipeline, composes the MVP per draw, and sets it
 * as the {@code uMVP} uniform.
 *
 * <p>Items outside the camera frustum are skipped.
 */
public final class RenderList {

    private final PipelineManager pipelines;
    private final PipelineKey key;
    private final List<RenderItem> items = new ArrayList<>();

    /**
     * @param pipelines pipeline cache
     * @param key       pipeline key used for all draws
     */
    public RenderList(PipelineManager pipelines, PipelineKey key) {
        this.pipelines = pipelines;
        this.key = key;
    }

    /** Resets the queue for the next frame. */
    public void clear() {
        items.clear();
    }

    /** Appends an item; it is drawn by {@link #renderOpaque} or {@link #renderTranslucent}. */
    public void add(RenderItem item) {
        items.add(item);
    }

    /** Live item count. */
    public int size() {
        return items.size();
    }

    /** Draws opaque items that pass the camera frustum. No-op if none. */
    public void renderOpaque(PassContext context, Camera camera) {
        renderLayer(context, camera, RenderLayer.OPAQUE);
    }

    /** Draws translucent items that pass the frustum, sorted back-to-front by centre distance. */
    public void renderTranslucent(PassContext context, Camera camera) {
        List<RenderItem> translucent = new ArrayList<>();
        Vec3 cameraPos = camera.position();
        for (RenderItem item : items) {
            // Items that fail the frustum test are dropped before sorting, so only visible items
            // are sorted.
            if (item.layer() != RenderLayer.TRANSLUCENT || !camera.frustum().intersects(item.bounds())) {
                continue;
            }
            translucent.add(item);
        }

        // Back-to-front: draw the frontmost items last.
        translucent.sort(Comparator.comparingDouble(
                (RenderItem item) -> -distanceSquared(cameraPos, item.bounds())));
        draw(context, camera, translucent);
    }

    /**
     * Shared filtering path: one layer, frustum-culled, in insertion order.
     */
    private void renderLayer(PassContext context, Camera camera, RenderLayer layer) {
        List<RenderItem> selected = new ArrayList<>();
        Frustum frustum = camera.frustum();
        for (RenderItem item : items) {
            if (item.layer() != layer || !frustum.intersects(item.bounds())) {
                continue;
            }
            selected.add(item);
        }
        draw(context, camera, selected);
    }

    private void draw(PassContext context, Camera camera, List<RenderItem> selected) {
        // Skips binding the pipeline when there is nothing to draw.
        if (selected.isEmpty()) {
            return;
        }

        GfxCommandBuffer commands = context.commands();
        // The pipeline is bound once per list; every item shares this key.
        commands.bindPipeline(pipelines.get(key));
        // Projection and view are read once per draw call rather than once per item.
        float[] proj = camera.projectionMatrix().toArray();
        float[] view = camera.viewMatrix().toArray();
        for (RenderItem item : selected) {
            float[] model = item.modelMatrix().toArray();
            // mvp = proj * view * model.
            float[] viewModel = multiply(view, model);
            float[] mvp = multiply(proj, viewModel);
            commands.setUniformMat4("uMVP", mvp);
            Mesh mesh = item.mesh();
            commands.bindVertexBuffer(0, mesh.vertexBuffer());
            // Non-indexed meshes draw by vertex count and never bind an index buffer.
            if (mesh.isIndexed()) {
                commands.bindIndexBuffer(mesh.indexBuffer());
                commands.drawIndexed(mesh.indexCount(), 1);
            } else {
                commands.draw(mesh.vertexCount(), 1);
            }
        }
    }

    private static float distanceSquared(Vec3 camera, Aabb bounds) {
        Vec3 center = bounds.center();
        return camera.sub(center).lengthSquared();
    }

    /** Column-major multiply of two 4x4 matrices, returning {@code a * b}. */
    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        // result = a * b with column-major indexing (col, row).
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    // Column-major indexing: a's element at (row, k) times b's element at (k,
                    // col).
                    sum += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        return r;
    }
}
