package dev.valvovik.engine.lod;

/**
 * Named tiers for distance-based LOD.  A tier maps to a macro-block size
 * and a depth.
 */
public enum LodLevel {
    FULL(1, 0),
    LOD_1(2, 1),
    LOD_2(4, 2);

    private final int blockSize;
    private final int depth;

    LodLevel(int blockSize, int depth) {
        this.blockSize = blockSize;
        this.depth = depth;
    }

    /** Macro-block edge length in blocks (1, 2 or 4). */
    public int blockSize() {
        return blockSize;
    }

    /** Depth for this tier (0, 1 or 2). */
    public int depth() {
        return depth;
    }

    /**
     * Depth is clamped to 0..2, so negative values give FULL and anything above 2 gives LOD_2.
     */
    public static LodLevel forDepth(int depth) {
        return switch (Math.max(0, Math.min(2, depth))) {
            case 0 -> FULL;
            case 1 -> LOD_1;
            default -> LOD_2;
        };
    }

    /** Pick a tier from a distance measured in sections. */
    public static LodLevel forDistance(float distanceSections, float nearThreshold, float farThreshold) {
        // The far threshold is checked first; if far is below near, distances at or above far skip
        // LOD_1.
        if (distanceSections >= farThreshold) {
            return LOD_2;
        }
        if (distanceSections >= nearThreshold) {
            return LOD_1;
        }
        return FULL;
    }
}
