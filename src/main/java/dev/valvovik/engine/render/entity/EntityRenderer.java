/*
 * Keeps a registry of placed meshes keyed by generated ids and, for each opaque pass, turns every
 * entry into a render item with a model matrix and a culling box. Entries are added and removed
 * through the id-returning API. renderOpaque rebuilds the shared render list from scratch and
 * hands it to the list's own opaque renderer. The backing map is concurrent, so edits from other
 * threads may or may not be seen by a frame already in progress.
 */
package dev.valvovik.engine.render.entity;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.math.Aabb;
import dev.valvovik.engine.math.Mat4;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.RenderLayer;
import dev.valvovik.engine.render.batch.RenderItem;
import dev.valvovik.engine.render.batch.RenderList;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Renders entity meshes with per-entity transforms.
 */
public final class EntityRenderer {

    /**
     * Immutable entry. With only add and remove available, changing an entity's transform means
     * removing it and adding a new entry under a new id.
     */
    public record EntityData(long id, Mesh mesh, Vec3 position,
                             float yaw, float pitch, float scale) {}

    private final Map<Long, EntityData> entities = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and only grow, so a removed id is not handed out again.
     */
    private final AtomicLong idCounter = new AtomicLong(1);
    private final RenderList renderList;

    public EntityRenderer(PipelineManager pipelines) {
        renderList = new RenderList(pipelines,
                new PipelineKey(
                        "terrain.vert", "terrain.frag",
                        VertexFormat.POSITION_COLOR_UV_LIGHT.layout(),
                        new GfxGraphicsState(
                                GfxPrimitiveTopology.TRIANGLE_LIST,
                                GfxCullMode.BACK, true, true, false)));
    }

    public long addEntity(Mesh mesh, Vec3 position, float yaw, float pitch, float scale) {
        long id = idCounter.getAndIncrement();
        entities.put(id, new EntityData(id, mesh, position, yaw, pitch, scale));
        return id;
    }

    public void removeEntity(long id) {
        // Removing an unknown or already removed id does nothing.
        entities.remove(id);
    }

    public void clear() { entities.clear(); }

    public int entityCount() { return entities.size(); }

    public void renderOpaque(PassContext context, Camera camera) {
        // The list is rebuilt every frame, so removed entities drop out without any extra
        // bookkeeping.
        renderList.clear();
        for (EntityData e : entities.values()) {
            renderList.add(toRenderItem(e));
        }
        renderList.renderOpaque(context, camera);
    }

    private static RenderItem toRenderItem(EntityData e) {
        float s = e.scale();
        // The model matrix is translation × yaw × pitch × uniform scale, so a vertex is scaled
        // first, pitched about X, yawed about Y and then moved to the position. With zero yaw and
        // pitch, scale 2 maps a vertex at (1,0,0) to position + (2,0,0).
        Mat4 model = Mat4.translation(e.position().x(), e.position().y(), e.position().z())
                .multiply(Mat4.rotationY(e.yaw()))
                .multiply(Mat4.rotationX(e.pitch()))
                .multiply(Mat4.translation(0, 0, 0))
                .multiply(new Mat4(new float[]{
                        s, 0, 0, 0,
                        0, s, 0, 0,
                        0, 0, s, 0,
                        0, 0, 0, 1}));
        Vec3 p = e.position();
        // Culling bounds are a 2-unit cube around the position, grown by the scale and ignoring
        // mesh size, e.g. position (10,0,5) at scale 1 gives (9,-1,4)..(11,1,6).
        Aabb bounds = new Aabb(p.x()-s, p.y()-s, p.z()-s, p.x()+s, p.y()+s, p.z()+s);
        // Every entity goes into the opaque layer.
        return new RenderItem(e.mesh(), model, bounds, RenderLayer.OPAQUE);
    }
}
