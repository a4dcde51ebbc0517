package dev.valvovik.engine.render.batch;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.resource.BufferManager;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferUsage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An indirect-draw batch: packs {@link DrawCommand}s into a
 * {@linkplain GfxBufferUsage#DRAW_INDIRECT DRAW_INDIRECT} buffer and emits a
 * single {@code drawIndexedIndirect} per {@link #submit submit}.
 *
 * <p>Caller pattern per frame: {@link #clear()}, then {@link #add} for each
 * mesh, then {@link #submit(PassContext)} once inside a pass body.
 *
 * <p>The DRAW_INDIRECT buffer is allocated lazily with room for
 * {@link #capacity()} commands and cached. The upload is skipped when the
 * packed commands match the previously uploaded ones.
 */
public final class IndirectBatch {

    private final BufferManager buffers;
    private final int capacity;
    private final List<DrawCommand> commands = new ArrayList<>();
    private GfxBuffer buffer;
    private byte[] uploadedBytes;

    /**
     * Creates a batch with a fixed command capacity.
     *
     * @param buffers  buffer manager for DRAW_INDIRECT allocation
     * @param capacity max commands per frame
     */
    public IndirectBatch(BufferManager buffers, int capacity) {
        this.buffers = buffers;
        this.capacity = capacity;
    }

    /** Resets the command list for a fresh frame's batch build-up. */
    public void clear() {
        commands.clear();
    }

    /** Live command count. */
    public int commandCount() {
        return commands.size();
    }

    /** Command capacity (the upper bound for {@link #commandCount()}). */
    public int capacity() {
        return capacity;
    }

    /**
     * Adds a draw command from a mesh's index range and vertex base.
     *
     * @param mesh        source mesh
     * @param firstIndex  offset into the index buffer (in indices, not bytes)
     * @param baseVertex  vertex-index offset added by the draw
     */
    public void add(Mesh mesh, int firstIndex, int baseVertex) {
        add(DrawCommand.single(mesh.indexCount(), firstIndex, baseVertex));
    }

    /** Adds a pre-built command. Capacity is enforced. */
    public void add(DrawCommand command) {
        // Checked before adding so the command list can never outgrow the buffer sized in
        // ensureBuffer.
        if (commands.size() >= capacity) {
            throw new IllegalStateException("IndirectBatch capacity exceeded (" + capacity + ")");
        }
        commands.add(command);
    }

    /**
     * Uploads the pending command list and issues one indirect draw. Must be
     * called from inside a pass body (a bound pipeline is expected).
     */
    public void submit(PassContext context) {
        // An empty batch returns without allocating a buffer or issuing a draw.
        if (commands.isEmpty()) {
            return;
        }
        ensureBuffer();
        byte[] bytes = pack(commands);
        // Compares against the last upload; an identical frame skips the copy. The first submit
        // always uploads, because uploadedBytes starts null.
        if (!Arrays.equals(uploadedBytes, bytes)) {
            buffers.upload(buffer, 0, bytes);
            uploadedBytes = bytes;
        }
        // Stride is DrawCommand.BYTES and offset is 0, matching the tight packing in pack.
        context.commands().drawIndexedIndirect(buffer, 0, commands.size(), DrawCommand.BYTES);
    }

    private void ensureBuffer() {
        if (buffer == null) {
            // The multiply is done in long to avoid int overflow for large capacities. Allocation
            // happens once at full capacity, so later frames reuse the buffer.
            buffer = buffers.acquire((long) capacity * DrawCommand.BYTES,
                    GfxBufferUsage.DRAW_INDIRECT.bit());
        }
    }

    /** Releases the indirect buffer. */
    public void close() {
        if (buffer != null) {
            buffers.releaseBuffer(buffer);
            buffer = null;
            // Reset so the next submit re-uploads into the newly acquired buffer.
            uploadedBytes = null;
        }
    }

    private static byte[] pack(List<DrawCommand> commands) {
        // Native byte order, so the GPU reads the ints as written. Field order must match the
        // indirect-command layout.
        ByteBuffer bytes = ByteBuffer.allocate(commands.size() * DrawCommand.BYTES).order(ByteOrder.nativeOrder());
        for (DrawCommand c : commands) {
            bytes.putInt(c.indexCount());
            bytes.putInt(c.instanceCount());
            bytes.putInt(c.firstIndex());
            bytes.putInt(c.baseVertex());
            bytes.putInt(c.baseInstance());
        }
        return bytes.array();
    }
}
