package dev.valvovik.engine.render.chunk;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.lod.LodGenerator;
import dev.valvovik.engine.lod.LodLevel;
import dev.valvovik.engine.lod.LodTransition;
import dev.valvovik.engine.math.Aabb;
import dev.valvovik.engine.math.Frustum;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.MeshManager;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.task.TaskGraph;
import dev.valvovik.engine.voxel.SectionMeshData;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.engine.world.SectionCoord;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manages distance-based LOD meshes for chunk sections. The LOD level of each
 * section is chosen from its distance to the camera, meshed on background
 * threads, and tracked through {@link LodTransition}.
 *
 * <p>Parallel to {@link ChunkRenderer}: the {@code ChunkRenderer} owns
 * full-resolution sections; this renderer owns the LOD representations.</p>
 */
public final class ChunkLodRenderer {

    private final MeshManager meshes;
    private final PipelineManager pipelines;
    private final TaskGraph tasks;

    /**
     * The 6 passed here goes to LodTransition unchanged; this class does not read it.
     */
    private final LodTransition transitions = new LodTransition(6);
    private final Map<SectionCoord, Mesh> lodMeshes = new ConcurrentHashMap<>();

    private record Pending(SectionCoord coord, LodLevel level,
                           CompletableFuture<SectionMeshData> future) {
    }

    private final Map<SectionCoord, Pending> pending = new ConcurrentHashMap<>();
    /** Finished builds, each with its coordinate and its (completed) result in one entry. */
    private final ConcurrentLinkedQueue<Pending> completed = new ConcurrentLinkedQueue<>();

    private final PipelineKey pipelineKey;
    private final float nearThreshold;
    private final float farThreshold;

    public ChunkLodRenderer(MeshManager meshes, PipelineManager pipelines,
                            TaskGraph tasks,
                            float nearThreshold, float farThreshold) {
        this.meshes = meshes;
        this.pipelines = pipelines;
        this.tasks = tasks;
        this.nearThreshold = nearThreshold;
        this.farThreshold = farThreshold;

        this.pipelineKey = new PipelineKey("terrain.vert", "terrain.frag",
            VertexFormat.POSITION_COLOR_UV_LIGHT.layout(),
            new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST,
                GfxCullMode.BACK, true, true, false));
    }

    /**
     * Schedule LOD mesh for a section based on camera distance.
     * Returns immediately if a build for the section is already pending.
     */
    public void schedule(SectionCoord coord, VoxelDataSource data, Vec3 cameraPosition) {
        float distance = distanceSections(coord, cameraPosition);
        LodLevel level = LodLevel.forDistance(distance, nearThreshold, farThreshold);

        // The pending map allows only one pending build per section (unload() and clear() drop the
        // entry, not the running build)
        if (pending.containsKey(coord)) {
            return;
        }

        LodGenerator generator = new LodGenerator(coord.x(), coord.y(), coord.z(), data, level);
        CompletableFuture<SectionMeshData> future = tasks.submit(generator::mesh);
        Pending build = new Pending(coord, level, future);
        pending.put(coord, build);

        // The callback runs on whichever thread finishes the future. It only enqueues results, and
        // update() creates their GPU meshes on the render thread and moves them into lodMeshes.
        future.whenComplete((meshData, error) -> pending.computeIfPresent(coord, (c, current) -> {
            // A failed build, a null result or one with no opaque layer enqueues nothing, so any
            // mesh already shown for the section stays in place. A build that unload() or clear()
            // dropped from pending is no longer current and enqueues nothing either.
            if (current == build && error == null && meshData != null && meshData.opaque() != null) {
                completed.add(build);
            }
            // The result is queued and the pending entry removed in one step under the map's lock,
            // so a schedule() call is rejected until both are done and unload() sees one or the
            // other.
            return current == build ? null : current;
        }));
    }

    /** Drain completed background meshing results onto this thread. */
    public void update() {
        while (true) {
            Pending done = completed.poll();
            if (done == null) {
                return;
            }
            Mesh mesh = meshes.createMesh(done.future().join().opaque());
            // A newer mesh replaces the previous one for the same section, and the replaced mesh
            // is released so it does not leak.
            Mesh old = lodMeshes.put(done.coord(), mesh);
            if (old != null) {
                meshes.releaseMesh(old);
            }
        }
    }

    public void unload(SectionCoord coord) {
        Mesh mesh = lodMeshes.remove(coord);
        if (mesh != null) {
            meshes.releaseMesh(mesh);
        }
        // A build still pending or finished but not yet taken in would bring the mesh back.
        pending.remove(coord);
        completed.removeIf(done -> done.coord().equals(coord));
        // The transition state is dropped together with the mesh, so a section that reloads starts
        // with no history.
        transitions.forget(coord);
    }

    public void clear() {
        for (Mesh mesh : lodMeshes.values()) {
            meshes.releaseMesh(mesh);
        }
        // The map is cleared only after every mesh has been released. Builds still pending or not
        // yet taken in are dropped, so they cannot fill the map again on the next update().
        lodMeshes.clear();
        pending.clear();
        completed.clear();
        transitions.clear();
    }

    /** Render LOD chunks for the current pass. */
    public void render(PassContext context, Camera camera) {
        Frustum frustum = camera.frustum();
        float[] view = camera.viewMatrix().toArray();
        float[] proj = camera.projectionMatrix().toArray();
        // Computes projection times view using column-major indexing.
        float[] mvp = multiply(proj, view);

        context.commands().bindPipeline(pipelines.get(pipelineKey));
        context.commands().setUniformMat4("uMVP", mvp);

        for (Map.Entry<SectionCoord, Mesh> entry : lodMeshes.entrySet()) {
            SectionCoord coord = entry.getKey();
            Mesh mesh = entry.getValue();
            // Sections outside the frustum skip the transition update too, so their transition
            // state only advances while they are visible.
            if (!frustum.intersects(Aabb.ofSection(coord.x(), coord.y(), coord.z()))) {
                continue;
            }

            float distance = distanceSections(coord, camera.position());
            int targetDepth = LodLevel.forDistance(distance, nearThreshold, farThreshold).depth();
            // The target depth is recomputed each frame from the current camera. It can differ
            // from the level the stored mesh was built at.
            transitions.update(coord, targetDepth);

            context.commands().bindVertexBuffer(0, mesh.vertexBuffer());
            if (mesh.isIndexed()) {
                context.commands().bindIndexBuffer(mesh.indexBuffer());
                context.commands().drawIndexed(mesh.indexCount(), 1);
            } else {
                context.commands().draw(mesh.vertexCount(), 1);
            }
        }
    }

    public int meshCount() {
        return lodMeshes.size();
    }

    public LodTransition transitions() {
        return transitions;
    }

    // ---- helpers ----

    private static float distanceSections(SectionCoord coord, Vec3 camera) {
        // The offset of 8 measures to the section centre, assuming a 16-block section. The
        // division by 16 turns blocks into sections. For example, a camera 40 blocks from the
        // centre gives a distance of 2.5.
        float cx = coord.worldX() + 8 - camera.x();
        float cy = coord.worldY() + 8 - camera.y();
        float cz = coord.worldZ() + 8 - camera.z();
        return (float) Math.sqrt(cx * cx + cy * cy + cz * cz) / 16.0f;
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    // Element (row, col) is a[row, k] times b[k, col], with a[c*4+r] meaning row r
                    // and column c.
                    sum += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        return r;
    }

}
