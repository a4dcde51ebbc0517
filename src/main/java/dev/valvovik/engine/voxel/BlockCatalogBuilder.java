/*
 * Mutable id-to-block map that also answers lookups itself; id 0 can't be registered and, like any
 * unregistered id, resolves to BlockType.AIR.
 */
package dev.valvovik.engine.voxel;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helper for building a block id catalog. Unknown ids and id 0 resolve to air.
 */
public final class BlockCatalogBuilder implements BlockCatalog {
    private final Map<Integer, BlockType> blocks = new HashMap<>();

    public BlockCatalogBuilder register(int id, BlockType type) {
        if (id == 0) throw new IllegalArgumentException("Block id 0 is reserved for air");
        // Registering an id again replaces the earlier type.
        blocks.put(id, type);
        return this;
    }

    @Override
    public BlockType block(int blockId) {
        if (blockId == 0) return BlockType.AIR;
        return blocks.getOrDefault(blockId, BlockType.AIR);
    }

    public BlockCatalog build() {
        return new BlockCatalog() {
            @Override
            public BlockType block(int blockId) {
                // Delegates live, so types registered after build still appear in the built
                // catalog.
                return BlockCatalogBuilder.this.block(blockId);
            }
        };
    }
}
