package dev.valvovik.engine.voxel;

/**
 * Optional per-position block tinting hook, queried by the mesher for each emitted face.
 */
@FunctionalInterface
public interface BlockTinter {
    /**
     * Allocates a new white array on each call, so callers may change the result.
     */
    BlockTinter NONE = (type, x, y, z) -> new float[]{1f, 1f, 1f};

    float[] tint(BlockType type, int worldX, int worldY, int worldZ);
}
