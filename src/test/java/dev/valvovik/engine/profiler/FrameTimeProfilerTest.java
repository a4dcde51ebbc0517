/*
 * Feeds frame times into FrameTimeProfiler and reads the FrameTimeSnapshot it builds. The window
 * size sets how many recent samples the statistics use. The stutter count keeps frames that have
 * already slid out.
 */
package dev.valvovik.engine.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameTimeProfilerTest {
    @Test
    void windowSlidesWhileStuttersAccumulate() {
        FrameTimeProfiler profiler = new FrameTimeProfiler(4);
        assertTrue(profiler.snapshot().isEmpty());
        // With a window of 4, the fifth sample pushes the first one out.
        for (long t : new long[] {60_000, 20, 30, 40, 50}) {
            profiler.record(t);
        }
        // The 60 ms frame has left the window (20, 30, 40, 50) but still counts as a stutter.
        FrameTimeSnapshot s = profiler.snapshot();
        assertEquals(4, s.frameCount());
        // (20 + 30 + 40 + 50) / 4 = 35.
        assertEquals(35.0, s.average());
        assertEquals(20, s.min());
        assertEquals(50, s.max());
        assertEquals(35, s.p50(), "median of an even count is the mean of the two middle samples");
        assertEquals(1, s.stutters());
        // Negative frame times are rejected.
        assertThrows(IllegalArgumentException.class, () -> profiler.record(-1));
    }

    @Test
    void lowsAverageTheWorstSlice() {
        FrameTimeProfiler profiler = new FrameTimeProfiler(200);
        // Recorded in descending order, which shows the lows come from sorted values, not from
        // arrival order.
        for (long t = 200; t >= 1; t--) {
            profiler.record(t);
        }
        FrameTimeSnapshot s = profiler.snapshot();
        assertEquals(199, s.p1(), "worst 1% of 200 = mean of 199 and 200, truncated");
        assertEquals(200, s.p0_1(), "0.1% of 200 rounds down to 0 and is raised to one frame");
    }
}
