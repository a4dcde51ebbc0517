package dev.valvovik.engine.render.chunk;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.math.Frustum;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.MeshManager;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.FogParameters;
import dev.valvovik.engine.render.batch.DrawCommand;
import dev.valvovik.engine.render.batch.IndirectBatch;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.render.occlusion.VisibilitySet;
import dev.valvovik.engine.task.TaskGraph;
import dev.valvovik.engine.voxel.ChunkMesher;
import dev.valvovik.engine.voxel.SectionMeshData;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The terrain chunk-rendering feature. Manages the asynchronous rebuild lifecycle
 * (schedule meshing on the background pool, drain completed meshes into GPU
 * meshes on the render thread, replace/release stale ones), and records frustum
 * culled draws for the opaque / translucent passes.
 */
public final class ChunkRenderer {

    private final MeshManager meshes;
    private final PipelineManager pipelines;
    private final TaskGraph tasks;

    private record PendingSection(int x, int y, int z, CompletableFuture<SectionMeshData> future) {
    }

    /**
     * Keyed by key(x, y, z). One map entry per section grid position.
     */
    private final Map<Long, ChunkSection> sections = new ConcurrentHashMap<>();
    private final Map<Long, PendingSection> pending = new ConcurrentHashMap<>();
    /** Finished builds, each with its coordinates and its (completed) result in one entry. */
    private final ConcurrentLinkedQueue<PendingSection> completed = new ConcurrentLinkedQueue<>();
    private final AtomicLong rebuildsScheduled = new AtomicLong();
    private final AtomicLong rebuildsCompleted = new AtomicLong();
    private final PipelineKey pipelineKey;


    private final VisibilitySet visibility = new VisibilitySet(2);
    private IndirectBatch indirectBatch;
    private boolean occlusionEnabled = true;

    public ChunkRenderer(MeshManager meshes, PipelineManager pipelines, TaskGraph tasks) {
        this.meshes = meshes;
        this.pipelines = pipelines;
        this.tasks = tasks;
        this.pipelineKey = new PipelineKey("terrain.vert", "terrain.frag", VertexFormat.POSITION_COLOR_UV_LIGHT.layout(),
            new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST, GfxCullMode.BACK, true, true, false));
    }

    private static long key(int x, int y, int z) {
        // Each coordinate is packed into 18 bits, so the range is -131072 to 131071. Values
        // outside it wrap and collide: x = 0 and x = 262144 give the same key. Negative values
        // keep only their low 18 bits.
        return (x & 0x3FFFFL) | ((y & 0x3FFFFL) << 18) | ((z & 0x3FFFFL) << 36);
    }

    // ---- lifecycle ----

    /** Schedule an asynchronous rebuild of the given-coordinate section. No-op if one is already pending for it. */
    public void scheduleRebuild(int sectionX, int sectionY, int sectionZ, VoxelDataSource data) {
        long id = key(sectionX, sectionY, sectionZ);
        // At most one rebuild per section is pending (unload() and clear() drop the entry, not the
        // running build). A request made while one is pending is
        // dropped, so a change made during meshing needs another call after the build finishes.
        if (pending.containsKey(id)) {
            return;
        }
        // The scheduled count goes up only for accepted requests, which keeps pendingRebuilds()
        // equal to the number of unfinished futures.
        rebuildsScheduled.incrementAndGet();
        ChunkMesher mesher = new ChunkMesher(sectionX, sectionY, sectionZ, data);
        CompletableFuture<SectionMeshData> future = tasks.submit(mesher::mesh);
        PendingSection section = new PendingSection(sectionX, sectionY, sectionZ, future);
        pending.put(id, section);
        future.whenComplete((meshData, error) -> {
            // A successful build is queued even if its result is null or has empty layers.
            // update() stops draining when it polls a null result. A build that unload() or clear()
            // dropped from pending is no longer current and is not queued. Queueing and removing
            // the pending entry happen in one step under the map's lock.
            pending.computeIfPresent(id, (k, current) -> {
                if (current == section && error == null) {
                    completed.add(section);
                }
                return current == section ? null : current;
            });
            // This counts every finished build, failed ones included. It is the counterpart to
            // rebuildsScheduled.
            rebuildsCompleted.incrementAndGet();
        });
    }

    /** Drain completed background meshing work onto this (the render) thread. */
    public void update() {
        while (true) {
            PendingSection done = completed.poll();
            SectionMeshData meshData = done == null ? null : done.future().join();
            // Stops when the queue is empty or at a null result.
            if (meshData == null) {
                break;
            }
            long id = key(done.x(), done.y(), done.z());
            // GPU meshes are created here on the render thread, not in the background callback.
            Mesh opaque = meshData.opaque() != null ? meshes.createMesh(meshData.opaque()) : null;
            Mesh translucent = meshData.translucent() != null ? meshes.createMesh(meshData.translucent()) : null;
            // The new section is stored before the old one is released, so a render that runs at
            // the same time never sees a released mesh through the map.
            ChunkSection old = sections.put(id, new ChunkSection(done.x(), done.y(), done.z(), opaque, translucent));
            releaseSection(old);
        }
    }

    /** Release a section's GPU resources and remove it. */
    public void unload(int sectionX, int sectionY, int sectionZ) {
        long id = key(sectionX, sectionY, sectionZ);
        releaseSection(sections.remove(id));
        // A build still pending or finished but not yet taken in would bring the section back.
        pending.remove(id);
        completed.removeIf(done -> key(done.x(), done.y(), done.z()) == id);
    }

    public void clear() {
        // The loop walks a copy of the values, and clear() runs after all releases. Rebuilds still
        // in flight or not yet taken in are dropped, so they cannot add sections again.
        for (ChunkSection section : new ArrayList<>(sections.values())) {
            releaseSection(section);
        }
        sections.clear();
        pending.clear();
        completed.clear();
    }

    private void releaseSection(ChunkSection section) {
        if (section == null) {
            return;
        }
        if (section.opaqueMesh() != null) {
            meshes.releaseMesh(section.opaqueMesh());
        }
        if (section.translucentMesh() != null) {
            meshes.releaseMesh(section.translucentMesh());
        }
    }

    // ---- rendering ----

    /**
     * Records frustum-culled opaque chunk draws. Binds the terrain pipeline.
     *
     * @param fog fog parameters pushed as shader uniforms for the forward pass
     */
    public void renderOpaque(PassContext context, Camera camera, FogParameters fog) {
        renderLayer(context, camera, true, fog);
    }

    /** Records frustum-culled translucent chunk draws. */
    public void renderTranslucent(PassContext context, Camera camera) {
        renderLayer(context, camera, false, FogParameters.NONE);
    }

    /**
     * Records all opaque chunk draws for the shadow pass (depth-only). The caller must
     * set the light view-projection and bind the depth-only pipeline before calling.
     */
    public void renderShadow(PassContext context, float[] lightViewProj) {
        // There is no frustum or occlusion culling here. lightViewProj is not read; the caller has
        // already set it.
        for (ChunkSection section : sections.values()) {
            Mesh mesh = section.opaqueMesh();
            if (mesh == null) {
                continue;
            }
            context.commands().bindVertexBuffer(0, mesh.vertexBuffer());
            if (mesh.isIndexed()) {
                context.commands().bindIndexBuffer(mesh.indexBuffer());
                context.commands().drawIndexed(mesh.indexCount(), 1);
            } else {
                context.commands().draw(mesh.vertexCount(), 1);
            }
        }
    }

    private void renderLayer(PassContext context, Camera camera, boolean opaque, FogParameters fog) {
        Frustum frustum = camera.frustum();
        float[] view = camera.viewMatrix().toArray();
        float[] proj = camera.projectionMatrix().toArray();
        float[] mvp = multiply(proj, view);

        context.commands().bindPipeline(pipelines.get(pipelineKey));
        context.commands().setUniformMat4("uMVP", mvp);
        if (opaque) {
            // Only the opaque pass sets fog uniforms. Translucent draws use whatever fog values
            // were bound before.
            applyFog(context, fog, camera.position());
        }

        for (ChunkSection section : sections.values()) {
            Mesh mesh = opaque ? section.opaqueMesh() : section.translucentMesh();
            if (mesh == null) {
                continue;
            }
            // 1. Frustum cull (the geometric test)
            if (!frustum.intersects(section.bounds())) {
                // Not counted as occluded: a section out of view is drawn again when it re-enters.
                continue;
            }
            // 2. Occlusion cull (the policy)
            if (occlusionEnabled && visibility.isOccluded(section.sectionX(), section.sectionY(), section.sectionZ())) {
                continue;
            }
            visibility.markVisible(section.sectionX(), section.sectionY(), section.sectionZ());
            context.commands().bindVertexBuffer(0, mesh.vertexBuffer());
            if (mesh.isIndexed()) {
                context.commands().bindIndexBuffer(mesh.indexBuffer());
                context.commands().drawIndexed(mesh.indexCount(), 1);
            } else {
                context.commands().draw(mesh.vertexCount(), 1);
            }
        }
    }

    /** Push the fog uniforms (and the camera position fog blends toward) for the forward pass. */
    private void applyFog(PassContext context, FogParameters fog, Vec3 cameraPos) {
        context.commands().setUniform1f("uFogEnabled", fog.enabled() ? 1.0f : 0.0f);
        context.commands().setUniform1f("uFogDensity", fog.density());
        context.commands().setUniform1f("uFogStart", fog.start());
        context.commands().setUniform1f("uFogEnd", fog.end());
        context.commands().setUniform3f("uFogColor", fog.r(), fog.g(), fog.b());
        context.commands().setUniform3f("uCameraPos", cameraPos.x(), cameraPos.y(), cameraPos.z());
    }

    /**
     * Culls the indexed opaque chunk sections against the camera frustum, records the surviving
     * draws into the indirect batch, then submits it.
     *
     * <p>Requires an {@link IndirectBatch} configured via {@link #setIndirectBatch(IndirectBatch)}.</p>
     *
     * @throws IllegalStateException if no indirect batch has been configured
     */
    public void renderOpaqueIndirect(PassContext context, Camera camera) {
        if (indirectBatch == null) {
            throw new IllegalStateException("No IndirectBatch configured; call setIndirectBatch first");
        }
        Frustum frustum = camera.frustum();
        float[] view = camera.viewMatrix().toArray();
        float[] proj = camera.projectionMatrix().toArray();
        float[] mvp = multiply(proj, view);

        // The batch is cleared every frame, so commands from the previous frame are never
        // submitted again.
        indirectBatch.clear();
        for (ChunkSection section : sections.values()) {
            Mesh mesh = section.opaqueMesh();
            // Non-indexed meshes are skipped, so they do not appear in this path at all.
            if (mesh == null || !mesh.isIndexed()) {
                continue;
            }
            // 1. Frustum cull (the geometric test)
            if (!frustum.intersects(section.bounds())) {
                continue;
            }
            // 2. Occlusion cull (the policy)
            if (occlusionEnabled
                && visibility.isOccluded(section.sectionX(), section.sectionY(), section.sectionZ())) {
                continue;
            }
            visibility.markVisible(section.sectionX(), section.sectionY(), section.sectionZ());
            indirectBatch.add(
                DrawCommand.single(mesh.indexCount(), 0, 0));
        }

        // When nothing is visible, no pipeline is bound and no uniforms are set.
        if (indirectBatch.commandCount() == 0) {
            return;
        }
        context.commands().bindPipeline(pipelines.get(pipelineKey));
        context.commands().setUniformMat4("uMVP", mvp);
        indirectBatch.submit(context);
    }

    /**
     * Configures the indirect-draw packer used by {@link #renderOpaqueIndirect}. Caller owns the batch
     * lifecycle.
     */
    public void setIndirectBatch(IndirectBatch batch) {
        this.indirectBatch = batch;
    }

    /** The visibility set, for diagnostics (HUD). */
    public VisibilitySet visibility() {
        return visibility;
    }

    /** Enable/disable occlusion culling of chunk sections. */
    public void setOcclusionEnabled(boolean enabled) {
        this.occlusionEnabled = enabled;
    }

    public int sectionCount() {
        return sections.size();
    }

    /** Rebuilds currently in flight on the background pool. */
    public long pendingRebuilds() {
        // The difference stays non-negative because completion is counted only for builds that
        // were counted when scheduled.
        return rebuildsScheduled.get() - rebuildsCompleted.get();
    }

    public long completedRebuilds() {
        return rebuildsCompleted.get();
    }

    // ---- matrix helper (column-major) ----

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        return r;
    }

}
