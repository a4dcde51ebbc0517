/*
 * Turns MeshData into GPU meshes. createMesh acquires a vertex buffer and, when there are indices,
 * an index buffer from the BufferManager, uploads the bytes, assigns an increasing id and records
 * the Mesh in a map. releaseMesh and close hand those buffers back through releaseBuffer, and the
 * map is how both know which meshes are live. After close, createMesh and releaseMesh throw, while
 * close itself may be repeated.
 */
package dev.valvovik.engine.mesh;

import dev.valvovik.engine.resource.BufferManager;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferUsage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns vertex/index buffers and hands out {@link Mesh} handles to the renderer.
 * All GPU uploads go through the shared {@link BufferManager}.
 */
public final class MeshManager implements AutoCloseable {
    private final BufferManager buffers;
    private final Map<Long, Mesh> meshes = new HashMap<>();
    /**
     * Ids start at 1 and are never reused, so a released mesh's id cannot match a later mesh.
     */
    private final AtomicLong idCounter = new AtomicLong(1L);
    private boolean closed;

    public MeshManager(final BufferManager buffers) {
        this.buffers = Objects.requireNonNull(buffers, "buffers");
    }

    /** Upload mesh geometry and wrap it as a Mesh handle. */
    public Mesh createMesh(final MeshBuilder.MeshData data) {
        checkOpen();
        GfxBuffer vb = this.buffers.acquire(data.vertices().length, GfxBufferUsage.VERTEX.bit());
        this.buffers.upload(vb, 0L, data.vertices());
        GfxBuffer ib = null;
        if (data.indexCount() > 0) {
            // Indices are 32-bit ints, so 6 indices need 24 bytes.
            ib = this.buffers.acquire(data.indexCount() * 4L, GfxBufferUsage.INDEX.bit());
            this.buffers.upload(ib, 0L, toBytes(data.indices()));
        }
        final long id = this.idCounter.getAndIncrement();
        Mesh mesh = new Mesh(id, data.format(), data.format().layout(), vb, ib, data.vertexCount(), data.indexCount());
        this.meshes.put(id, mesh);
        return mesh;
    }

    /** Release buffers back to the pool and forget the mesh. */
    public void releaseMesh(final Mesh mesh) {
        checkOpen();
        // Removing from the map first makes a second release of the same mesh throw instead of
        // returning its buffers twice.
        if (this.meshes.remove(mesh.id()) == null) {
            throw new IllegalArgumentException("Mesh was not created by this MeshManager");
        }
        this.buffers.releaseBuffer(mesh.vertexBuffer());
        if (mesh.indexBuffer() != null) {
            this.buffers.releaseBuffer(mesh.indexBuffer());
        }
    }

    public int liveCount() {
        return this.meshes.size();
    }

    private static byte[] toBytes(final int[] ints) {
        // Writes through an int view in native order; the view leaves the byte buffer's position
        // at 0, so remaining covers all ints.length times 4 bytes.
        final ByteBuffer bb = ByteBuffer.allocateDirect(ints.length * 4).order(ByteOrder.nativeOrder());
        final IntBuffer ib = bb.asIntBuffer();
        ib.put(ints);
        final byte[] out = new byte[bb.remaining()];
        bb.get(out);
        return out;
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        for (final Mesh mesh : new ArrayList<>(this.meshes.values())) {
            this.buffers.releaseBuffer(mesh.vertexBuffer());
            if (mesh.indexBuffer() != null) {
                this.buffers.releaseBuffer(mesh.indexBuffer());
            }
        }
        this.meshes.clear();
    }

    private void checkOpen() {
        if (this.closed) {
            throw new IllegalStateException("MeshManager has been closed");
        }
    }
}
