package dev.valvovik.engine.adaptive;

/** A snapshot of frame metrics for one frame, used as input to {@link AdaptiveEngine}. */
public record FrameMetrics(
        long cpuFrameTimeMicros,
        long gpuFrameTimeMicros,
        long p1LowMicros,
        int frameCount,
        long vramBytes,
        int drawCalls,
        int chunkRebuildsPending
) {
    /** Effective wall-clock frame time (whichever bound is slower). */
    public long effectiveFrameTimeMicros() {
        // A zero GPU time leaves the CPU time as the effective frame time.
        return Math.max(cpuFrameTimeMicros, gpuFrameTimeMicros);
    }
}
