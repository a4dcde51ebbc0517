/*
 * Bundles the quality settings that the adaptive engine steps down and up, with three presets and
 * a weighted comparison.
 */
package dev.valvovik.engine.adaptive;

/** Immutable set of quality settings. */
public record QualityProfile(
        String name,
        int renderDistance,
        int shadowQuality,      // 0..3
        float particleDensity,  // 0.0–1.0 multiplier
        int cloudQuality,       // 0..2
        boolean postFx,
        int chunkUpdateBudget
) {
    /**
     * The adaptive engine reads only this preset's render distance of 4, as its floor.
     */
    public static final QualityProfile MINIMUM = new QualityProfile("minimum", 4, 0, 0.25f, 0, false, 2);
    public static final QualityProfile MEDIUM  = new QualityProfile("medium", 12, 2, 0.70f, 1, true,  8);
    public static final QualityProfile MAXIMUM = new QualityProfile("maximum", 32, 3, 1.00f, 2, true, 16);

    /** Computes a quality delta (higher = better quality). */
    public int qualityDelta(QualityProfile other) {
        // Weights shadow steps by 4, cloud steps by 2, and each 0.1 of particle density as 1,
        // truncated, and ignores postFx and chunk budget; MEDIUM.qualityDelta(MINIMUM) is 8 + 8 +
        // 4 + 2 = 22.
        return renderDistance - other.renderDistance
                + (shadowQuality - other.shadowQuality) * 4
                + (int) ((particleDensity - other.particleDensity) * 10)
                + (cloudQuality - other.cloudQuality) * 2;
    }
}
