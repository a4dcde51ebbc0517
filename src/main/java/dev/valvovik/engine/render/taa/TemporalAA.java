package dev.valvovik.engine.render.taa;

/**
 * Temporal anti-aliasing settings: produces a per-frame jitter sequence and
 * reports the history length and blend factor.
 */
public final class TemporalAA {

    private final int historyFrames;
    private int frameIndex;

    public TemporalAA(int historyFrames) {
        // Values below 1 are raised to 1.
        this.historyFrames = Math.max(1, historyFrames);
    }

    /** Sub-pixel jitter offset in NDC units, applied to the projection each frame. */
    public float[] nextJitter(int width, int height) {
        // The index grows without bound until reset; the Halton values stay in [0,1) for any
        // non-negative index.
        int i = frameIndex++;
        // Halton sequence base 2 / base 3
        float x = (float) ((halton(i, 2) - 0.5) * 2.0);
        float y = (float) ((halton(i, 3) - 0.5) * 2.0);
        // Each axis is mapped to [-1,1) and then divided by the target size. For width 1920, an x
        // of 0.5 becomes about 0.00026.
        return new float[]{x / width, y / height};
    }

    /** Blend factor between current and history (alpha). */
    public float blendFactor() {
        // Fixed value; it does not depend on historyFrames.
        return 0.9f;
    }

    public int historyFrames() { return historyFrames; }

    public void reset() { frameIndex = 0; }

    /**
     * Radical inverse of n in the given base. For n=3 in base 2 this gives 0.75. Zero and negative
     * n return 0.
     */
    static double halton(int n, int base) {
        double f = 1;
        double r = 0;
        int i = n;
        while (i > 0) {
            f = f / base;
            r += f * (i % base);
            i /= base;
        }
        return r;
    }
}
