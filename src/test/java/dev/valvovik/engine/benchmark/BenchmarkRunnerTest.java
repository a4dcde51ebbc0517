/*
 * Checks that a benchmark run takes the requested number of frame times from the supplier and
 * summarises them.
 */
package dev.valvovik.engine.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.valvovik.engine.profiler.FrameTimeSnapshot;

import java.util.PrimitiveIterator;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class BenchmarkRunnerTest {
    @Test
    void runsFramesAndReportsTheirStatistics() {
        // The supplier hands back these times in order, one per frame.
        PrimitiveIterator.OfLong times = LongStream.of(10, 40, 20, 60_000, 30).iterator();
        FrameTimeSnapshot s = new BenchmarkRunner(8).run(5, times::nextLong);

        // Sorted: 10, 20, 30, 40, 60000; one frame over the 50 ms stutter threshold.
        assertEquals(5, s.frameCount());
        // Sum 10 + 40 + 20 + 60000 + 30 = 60100, so the average is 12020.
        assertEquals(60_100 / 5.0, s.average());
        assertEquals(10, s.min());
        assertEquals(60_000, s.max());
        assertEquals(30, s.p50(), "median");
        assertEquals(60_000, s.p1(), "worst 1% of 5 frames is the single worst frame");
        assertEquals(1, s.stutters());
        // A run of zero frames is rejected.
        assertThrows(IllegalArgumentException.class, () -> new BenchmarkRunner(8).run(0, () -> 1));
    }
}
