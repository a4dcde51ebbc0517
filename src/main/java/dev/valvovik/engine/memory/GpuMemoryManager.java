/*
 * Keeps running byte totals for GPU allocations. allocate adds the size to the current, per-type
 * and peak counters and returns a handle. free subtracts that same recorded size and type once per
 * handle, and stats copies the counters into an immutable snapshot. Only accounting happens here:
 * no memory is reserved, and the counters are plain fields with no locking.
 */
package dev.valvovik.engine.memory;

/** Tracks GPU allocations and reports stats. */
public final class GpuMemoryManager {
    private long currentBytes;
    private long peakBytes;
    private int allocationCount;
    private long bufferBytes;
    private long textureBytes;

    public Allocation allocate(final GpuResourceType type, final long sizeBytes) {
        if (sizeBytes < 0) {
            throw new IllegalArgumentException("Allocation size must be non-negative");
        }
        this.currentBytes += sizeBytes;
        ++this.allocationCount;
        // Every type other than BUFFER counts toward texture bytes.
        if (type == GpuResourceType.BUFFER) {
            this.bufferBytes += sizeBytes;
        } else {
            this.textureBytes += sizeBytes;
        }
        // Peak only rises; freeing never lowers it.
        this.peakBytes = Math.max(this.peakBytes, this.currentBytes);
        return new Allocation(type, sizeBytes);
    }

    public void free(final Allocation allocation) {
        // The freed flag lives on the handle, so a second free throws before any counter is
        // touched.
        if (allocation.freed) {
            throw new IllegalArgumentException("Allocation already freed");
        }
        allocation.freed = true;
        this.currentBytes -= allocation.sizeBytes;
        --this.allocationCount;
        if (allocation.type == GpuResourceType.BUFFER) {
            this.bufferBytes -= allocation.sizeBytes;
        } else {
            this.textureBytes -= allocation.sizeBytes;
        }
    }

    public GpuMemoryStats stats() {
        return new GpuMemoryStats(this.currentBytes, this.peakBytes, this.allocationCount, this.bufferBytes, this.textureBytes);
    }

    /** A GPU allocation handle returned by {@link GpuMemoryManager#allocate}. */
    public static final class Allocation {
        private final GpuResourceType type;
        private final long sizeBytes;
        private boolean freed;

        private Allocation(final GpuResourceType type, final long sizeBytes) {
            this.type = type;
            this.sizeBytes = sizeBytes;
        }

        public GpuResourceType type() {
            return this.type;
        }

        public long sizeBytes() {
            return this.sizeBytes;
        }
    }
}
