/*
 * Immutable copy of the memory counters; summarize renders them as one line with grouped digits.
 */
package dev.valvovik.engine.memory;

/** Snapshot of current GPU memory state. */
public record GpuMemoryStats(long currentBytes, long peakBytes, int allocationCount, long bufferBytes, long textureBytes) {
    public String summarize() {
        // %,d groups digits by the default locale, so 1048576 prints as 1,048,576.
        return String.format(
            "GPU memory: %,d / %,d bytes peak across %d allocations (buffers %,d, textures %,d)",
            this.currentBytes,
            this.peakBytes,
            this.allocationCount,
            this.bufferBytes,
            this.textureBytes
        );
    }
}
