package dev.valvovik.engine.profiler;

/**
 * An immutable snapshot of recent frame-time statistics.
 *
 * <p>All times are in microseconds. {@link #p1()} and {@link #p0_1()} are the
 * averages of the worst 1% and 0.1% of frames in the window.
 */
public record FrameTimeSnapshot(
        long frameCount, double average, long min, long max,
        long p50, long p1, long p0_1, long stutters
) {

    /** Whether the snapshot holds no samples. */
    public boolean isEmpty() {
        // The profiler builds a zero frameCount snapshot only when it has no samples.
        return frameCount == 0;
    }
}
