package dev.valvovik.engine.profiler;

import java.util.Arrays;

/**
 * Sliding-window frame-time profiler that computes the average, median and
 * 1%/0.1% lows. A running sum keeps recording cheap on the render thread.
 *
 * <p>The profiler records into a fixed-size ring buffer of microsecond
 * samples; {@link #snapshot()} copies and sorts on demand. A frame whose time
 * exceeds {@link #STUTTER_THRESHOLD_MICROS} is counted as a stutter.
 */
public final class FrameTimeProfiler {

    /** A frame longer than this is counted as a stutter (~3 frames at 60 fps). */
    private static final long STUTTER_THRESHOLD_MICROS = 50_000L;

    private final long[] samples;
    private final int windowSize;
    private int count;
    private int cursor;
    private long sumMicros;
    private long stutterCount;

    public FrameTimeProfiler(int windowSize) {
        if (windowSize <= 0) {
            throw new IllegalArgumentException("Window size must be positive");
        }
        this.windowSize = windowSize;
        this.samples = new long[windowSize];
    }

    /**
     * Records one frame's duration in microseconds.
     *
     * @param frameTimeMicros frame delta in microseconds
     */
    public void record(long frameTimeMicros) {
        if (frameTimeMicros < 0) {
            throw new IllegalArgumentException("Frame time must be non-negative");
        }
        // Remove the outgoing sample's contribution from the running sum.
        if (count == windowSize) {
            sumMicros -= samples[cursor];
        } else {
            count++;
        }
        samples[cursor] = frameTimeMicros;
        sumMicros += frameTimeMicros;
        // The stutter count is cumulative and is never decremented when the sample leaves the
        // window.
        if (frameTimeMicros > STUTTER_THRESHOLD_MICROS) {
            stutterCount++;
        }
        // Wraps the write position. With window 4 the cursor runs 0, 1, 2, 3, 0, and so on.
        cursor = (cursor + 1) % windowSize;
    }

    /**
     * Computes the current snapshot. Sorts a copy of the window, so call at a
     * reduced cadence rather than every frame.
     */
    public FrameTimeSnapshot snapshot() {
        // An empty window returns all zeros, which avoids dividing by a zero count and indexing
        // into an empty array.
        if (count == 0) {
            return new FrameTimeSnapshot(0, 0.0, 0, 0, 0, 0, 0, 0);
        }
        long[] sorted = new long[count];
        // Index of the oldest live sample. Adding windowSize keeps the value non-negative before
        // the modulo. For example, with cursor 1, count 3 and window 4, this gives (1 - 3 + 4) % 4
        // = 2.
        int read = (cursor - count + windowSize) % windowSize;
        for (int i = 0; i < count; i++) {
            sorted[i] = samples[read];
            read = (read + 1) % windowSize;
        }
        Arrays.sort(sorted);

        long min = sorted[0];
        long max = sorted[count - 1];
        // Uses the running sum instead of re-adding the sorted copy.
        double average = (double) sumMicros / count;
        long p50 = (sorted[(count - 1) / 2] + sorted[count / 2]) / 2;
        long p1 = percentile(sorted, 0.01);
        long p0_1 = percentile(sorted, 0.001);

        return new FrameTimeSnapshot(count, average, min, max, p50, p1, p0_1, stutterCount);
    }

    /** Returns the average of the worst {@code quantile} slice (0.01 = worst 1%). */
    private static long percentile(long[] sorted, double quantile) {
        int count = sorted.length;
        if (count == 0) {
            return 0;
        }
        // At least one sample is averaged. For example, 500 frames at 0.01 gives 5 worst frames;
        // 500 frames at 0.001 gives floor 0.5 = 0, which is raised to 1.
        int worst = Math.max(1, (int) Math.floor(count * quantile));
        long sum = 0;
        for (int i = count - worst; i < count; i++) {
            sum += sorted[i];
        }
        // Integer division truncates the average to whole microseconds.
        return sum / worst;
    }

    public int windowSize() {
        return windowSize;
    }
}
