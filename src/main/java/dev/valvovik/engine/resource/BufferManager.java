package dev.valvovik.engine.resource;

import dev.valvovik.engine.memory.GpuMemoryManager;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * High-level buffer lifecycle: every buffer allocated through this manager is
 * accounted against GpuMemoryManager and recycled through BufferPool.
 */
public final class BufferManager implements AutoCloseable {

    private final GfxDevice device;
    private final GpuMemoryManager memory;
    private final BufferPool pool;

    /** Outstanding buffers and their backing Allocations indexed by buffer identity. */
    private final Map<GfxBuffer, BufferPool.Entry> live = new HashMap<>();

    private boolean closed;

    public BufferManager(GfxDevice device, GpuMemoryManager memory, int poolCapacity) {
        this.device = device;
        this.memory = memory;
        this.pool = new BufferPool(device, memory, poolCapacity);
    }

    /**
     * Acquire (or allocate) a buffer of the exact size + usage. The returned
     * handle is owned by the caller; release it via {@link #releaseBuffer(GfxBuffer)}.
     */
    public GfxBuffer acquire(long sizeBytes, int usage) {
        checkOpen();
        BufferPool.Entry entry = pool.acquire(sizeBytes, usage);
        // The buffer handle is the map key, so each buffer must be a distinct object while it is
        // live.
        live.put(entry.buffer(), entry);
        return entry.buffer();
    }

    public void upload(GfxBuffer buffer, long offset, byte[] data) {
        checkOpen();
        buffer.upload(offset, data);
    }

    /** Returns the underlying backend handle to the pool and frees bookkeeping. */
    public void releaseBuffer(GfxBuffer buffer) {
        checkOpen();
        // Removing from live before recycling means a second release of the same buffer throws.
        BufferPool.Entry entry = live.remove(buffer);
        if (entry == null) {
            throw new IllegalArgumentException("Buffer was not acquired from this BufferManager");
        }
        pool.recycle(entry);
    }

    public int pooledCount() { return pool.pooledCount(); }
    public int liveCount() { return live.size(); }

    public GpuMemoryManager memory() { return memory; }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Buffers still out with callers are freed here too, so their handles are invalid after
        // close.
        for (BufferPool.Entry entry : live.values()) {
            memory.free(entry.allocation());
            entry.buffer().release();
        }
        live.clear();
        // The pool is disposed after live buffers, releasing cached entries and their budgets.
        pool.dispose();
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("BufferManager has been closed");
    }
}
