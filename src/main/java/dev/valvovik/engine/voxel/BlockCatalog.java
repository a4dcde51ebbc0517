package dev.valvovik.engine.voxel;

/** Maps numeric block ids into reusable render-oriented block descriptors. */
public interface BlockCatalog {
    BlockType block(int blockId);

    /**
     * Compares by identity, so only the shared AIR instance counts as air.
     */
    default boolean isAir(int blockId) {
        return block(blockId) == BlockType.AIR;
    }
}
