/*
 * Calls a caller-supplied frame function a fixed number of times, feeds each returned duration
 * into one frame-time profiler, and returns that profiler's statistics.
 */
package dev.valvovik.engine.benchmark;

import dev.valvovik.engine.profiler.FrameTimeProfiler;
import dev.valvovik.engine.profiler.FrameTimeSnapshot;

public final class BenchmarkRunner {

    @FunctionalInterface
    public interface FrameFunction {
        /**
         * Returns the frame's duration in microseconds, which is passed straight to the profiler.
         */
        long render();
    }

    private final FrameTimeProfiler profiler;

    public BenchmarkRunner(int windowSize) {
        this.profiler = new FrameTimeProfiler(windowSize);
    }

    /**
     * Run the given number of frames via the frame function.
     * Returns the final stats snapshot.
     */
    public FrameTimeSnapshot run(int frames, FrameFunction frameFn) {
        if (frames <= 0) {
            throw new IllegalArgumentException("Frame count must be positive");
        }

        for (int i = 0; i < frames; i++) {
            long durationMicros = frameFn.render();
            profiler.record(durationMicros);
        }

        // The profiler lives as long as the runner, so a second run records into the same profiler
        // as the first.
        return profiler.snapshot();
    }

    public FrameTimeProfiler profiler() {
        return profiler;
    }
}
