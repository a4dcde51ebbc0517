/*
 * Packs interleaved vertices into a growable native-order direct buffer and collects int indices
 * in a list; end copies both into plain arrays inside a MeshData. Each vertex method reserves room
 * for one vertex, writes its attributes, zero-pads up to the format's stride and bumps the vertex
 * count, so the buffer holds vertexCount times stride bytes. end may be called only once.
 */
package dev.valvovik.engine.mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates vertices and indices into byte arrays ready for upload.  The
 * builder owns a growable byte buffer so callers can stream geometry without
 * knowing the final size up front.
 */
public final class MeshBuilder {
    private final VertexFormat format;
    private ByteBuffer vertices;
    private final List<Integer> indices = new ArrayList<>();
    private int vertexCount;
    private boolean ended;

    public MeshBuilder(final VertexFormat format) {
        this(format, 256);
    }

    public MeshBuilder(final VertexFormat format, final int initialVertexHint) {
        this.format = format;
        // Room for at least four vertices; the default hint of 256 with a 32-byte stride allocates
        // 8192 bytes.
        this.vertices = ByteBuffer.allocateDirect(Math.max(4, initialVertexHint) * format.stride()).order(ByteOrder.nativeOrder());
    }

    public VertexFormat format() {
        return this.format;
    }

    public int vertexCount() {
        return this.vertexCount;
    }

    public MeshBuilder position(final float x, final float y, final float z) {
        this.ensureCapacity(1);
        this.vertices.putFloat(x).putFloat(y).putFloat(z);
        // The byte count just written tells padToStride how many zero bytes fill the rest of the
        // format's stride.
        this.padToStride(12);
        ++this.vertexCount;
        return this;
    }

    public MeshBuilder positionColor(final float x, final float y, final float z, final float r, final float g, final float b, final float a) {
        this.ensureCapacity(1);
        this.vertices.putFloat(x).putFloat(y).putFloat(z);
        // Color channels in 0..1 become unsigned bytes by scaling to 255 and casting, so 0.8 is
        // stored as 204.
        this.vertices.put((byte)(r * 255.0f)).put((byte)(g * 255.0f)).put((byte)(b * 255.0f)).put((byte)(a * 255.0f));
        this.padToStride(16);
        ++this.vertexCount;
        return this;
    }

    public MeshBuilder positionColorUv(final float x, final float y, final float z, final float r, final float g, final float b, final float a, final float u, final float v) {
        this.ensureCapacity(1);
        this.vertices.putFloat(x).putFloat(y).putFloat(z);
        this.vertices.put((byte)(r * 255.0f)).put((byte)(g * 255.0f)).put((byte)(b * 255.0f)).put((byte)(a * 255.0f));
        this.vertices.putFloat(u).putFloat(v);
        this.padToStride(24);
        ++this.vertexCount;
        return this;
    }

    public MeshBuilder positionColorUvLight(
            final float x, final float y, final float z,
            final float r, final float g, final float b, final float a,
            final float u, final float v,
            final float lightU, final float lightV) {
        this.ensureCapacity(1);
        this.vertices.putFloat(x).putFloat(y).putFloat(z);
        this.vertices.put((byte)(r * 255.0f)).put((byte)(g * 255.0f)).put((byte)(b * 255.0f)).put((byte)(a * 255.0f));
        this.vertices.putFloat(u).putFloat(v);
        this.vertices.putFloat(lightU).putFloat(lightV);
        // The light pair sits at offset 24 and ends at 32, filling POSITION_COLOR_UV_LIGHT
        // exactly, so no padding is added for that format.
        this.padToStride(32);
        ++this.vertexCount;
        return this;
    }

    public MeshBuilder index(final int index) {
        this.indices.add(index);
        return this;
    }

    /**
     * Splits the quad into triangles (i0, i1, i2) and (i2, i3, i0), keeping the corners' winding;
     * indices are absolute, so callers offset them by the vertexCount read before writing the
     * corners.
     */
    public MeshBuilder quad(final int i0, final int i1, final int i2, final int i3) {
        this.indices.add(i0);
        this.indices.add(i1);
        this.indices.add(i2);
        this.indices.add(i2);
        this.indices.add(i3);
        this.indices.add(i0);
        return this;
    }

    public MeshData end() {
        if (this.ended) {
            throw new IllegalStateException("MeshBuilder has already been ended");
        }
        this.ended = true;
        // Flip sets the limit to the bytes written, so only filled vertices are copied and spare
        // capacity is left out.
        this.vertices.flip();
        byte[] vb = new byte[this.vertices.remaining()];
        this.vertices.get(vb);
        int[] ib = new int[this.indices.size()];
        for (int i = 0; i < this.indices.size(); ++i) {
            ib[i] = this.indices.get(i);
        }
        return new MeshData(this.format, vb, ib, this.vertexCount, ib.length);
    }

    private void ensureCapacity(final int additionalVertices) {
        // Compares the bytes needed for all vertices so far with capacity, relying on the position
        // always equalling vertexCount times stride.
        int needed = (this.vertexCount + additionalVertices) * this.format.stride();
        if (needed <= this.vertices.capacity()) {
            return;
        }
        // Doubling keeps growth amortised; 8192 bytes holding 256 vertices of 32 bytes grows to
        // 16384 on the next vertex.
        int newCapacity = Math.max(this.vertices.capacity() * 2, needed);
        // Flipping first makes put copy exactly the written bytes and leaves the new buffer
        // positioned right after them for further writes.
        this.vertices.flip();
        ByteBuffer grown = ByteBuffer.allocateDirect(newCapacity).order(ByteOrder.nativeOrder());
        grown.put(this.vertices);
        this.vertices = grown;
    }

    private void padToStride(final int bytesWritten) {
        for (int remaining = this.format.stride() - bytesWritten, i = 0; i < remaining; ++i) {
            this.vertices.put((byte)0);
        }
    }

    public record MeshData(VertexFormat format, byte[] vertices, int[] indices, int vertexCount, int indexCount) {
    }
}
