package dev.valvovik.engine.resource;

import dev.valvovik.engine.memory.GpuMemoryManager;
import dev.valvovik.engine.memory.GpuResourceType;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxDevice;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Recycles {@link GfxBuffer}s by exact byte size and usage flags. Recycled
 * buffers carry their original {@link GpuMemoryManager.Allocation} so the
 * budget can be freed when the pool is full and drops an entry.
 */
final class BufferPool {

    /**
     * Size and usage must both match exactly; a larger free buffer is never handed out.
     */
    private record Key(int usage, long sizeBytes) {}

    /** Pair returned to callers — buffer + the allocation that backs it. */
    record Entry(GfxBuffer buffer, GpuMemoryManager.Allocation allocation) {}

    private final GfxDevice device;
    private final GpuMemoryManager memory;
    private final int maxCachedPerClass;
    private final Map<Key, Deque<Entry>> pools = new HashMap<>();

    BufferPool(GfxDevice device, GpuMemoryManager memory, int maxCachedPerClass) {
        this.device = device;
        this.memory = memory;
        this.maxCachedPerClass = maxCachedPerClass;
    }

    Entry acquire(long sizeBytes, int usage) {
        Key key = new Key(usage, sizeBytes);
        Deque<Entry> stack = pools.get(key);
        if (stack != null && !stack.isEmpty()) {
            // A reused entry keeps its original allocation, so the memory budget is not charged
            // again.
            return stack.pop();
        }
        GfxBuffer buffer = device.createBuffer(new GfxBufferInfo(sizeBytes, usage));
        // The budget is charged only after device creation succeeds.
        GpuMemoryManager.Allocation allocation = memory.allocate(GpuResourceType.BUFFER, sizeBytes);
        return new Entry(buffer, allocation);
    }

    void recycle(Entry entry) {
        if (entry.allocation() == null) {
            throw new IllegalArgumentException("Recycled buffer must carry its allocation token");
        }
        // The key is rebuilt from the buffer itself, so it matches the key acquire used only if
        // sizeInBytes and usage report the requested values.
        Key key = new Key(entry.buffer().usage(), entry.buffer().sizeInBytes());
        Deque<Entry> stack = pools.computeIfAbsent(key, k -> new ArrayDeque<>());
        // A capacity of zero or less disables caching, and every recycled buffer is released at
        // once.
        if (stack.size() >= maxCachedPerClass) {
            // Pool is full: free the budget and release the buffer outright.
            memory.free(entry.allocation());
            entry.buffer().release();
            return;
        }
        // LIFO order means the most recently returned buffer is reused first.
        stack.push(entry);
    }

    int pooledCount() {
        int n = 0;
        for (Deque<Entry> stack : pools.values()) n += stack.size();
        return n;
    }

    void dispose() {
        for (Deque<Entry> stack : pools.values()) {
            for (Entry entry : stack) {
                memory.free(entry.allocation());
                entry.buffer().release();
            }
            stack.clear();
        }
        pools.clear();
    }
}
