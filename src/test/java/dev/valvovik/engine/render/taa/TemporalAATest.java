/*
 * Checks that TemporalAA hands out one sub-pixel jitter offset per nextJitter call along the
 * Halton (2, 3) sequence, and that reset starts that sequence over.
 */
package dev.valvovik.engine.render.taa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class TemporalAATest {
    @Test
    void jitterFollowsHalton23ScaledToSubPixelNdcAndRestartsOnReset() {
        TemporalAA taa = new TemporalAA(8);
        float w = 1920, h = 1080;
        // Halton base 2: 0, 1/2, 1/4, 3/4; base 3: 0, 1/3, 2/3, 1/9; each mapped to [-1,1) then / size.
        float[][] expected = {
            {-1f / w, -1f / h},
            {0f, (2f / 3 - 1) / h},
            {-0.5f / w, (4f / 3 - 1) / h},
            {0.5f / w, (2f / 9 - 1) / h}};
        for (float[] e : expected) {
            // Each call moves one step along the sequence, so the loop's order must match the
            // table; 1e-7 absorbs float rounding from the divisions.
            assertArrayEquals(e, taa.nextJitter(1920, 1080), 1e-7f);
        }
        // After reset the next offset is the first entry again, (-1/1920, -1/1080).
        taa.reset();
        assertArrayEquals(expected[0], taa.nextJitter(1920, 1080), 1e-7f);
    }
}
