package dev.valvovik.game.v26;

import dev.valvovik.engine.voxel.BlockCatalog;
import dev.valvovik.engine.voxel.BlockType;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.game.api.WorldAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Bridge from {@link Level} to the engine's {@link WorldAccess} contract.
 *
 * <p>The catalog is built lazily per unique id: the adapter resolves the
 * block state, derives the solid/opaque flags from it, then memoises the
 * result.
 */
public final class Minecraft26WorldAccess implements WorldAccess {
    private final Level level;
    private final BlockCatalog catalog;

    public Minecraft26WorldAccess(Level level) {
        this.level = level;
        // The catalog holds a cache shared by every snapshot from this adapter.
        this.catalog = buildCatalog();
    }

    /**
     * Lazy map filled on the first call per unique id and memoised
     * after that. Air and unknown ids map to {@link BlockType#AIR}.
     */
    private BlockCatalog buildCatalog() {
        // Concurrent, since background chunk builds look blocks up from several threads.
        Map<Integer, BlockType> types = new ConcurrentHashMap<>();
        return new BlockCatalog() {
            @Override
            public BlockType block(int blockId) {
                BlockState state = Block.stateById(blockId);
                // Air and unresolved ids are never cached and always map to AIR.
                if (state == null || state.isAir()) return BlockType.AIR;
                return types.computeIfAbsent(blockId, id -> {
                    Block block = state.getBlock();
                    String name = block.getDescriptionId();
                    // An occluding block also counts as solid, so opaque implies solid.
                    boolean solid = state.canOcclude() || state.isSolid();
                    boolean opaque = state.canOcclude();
                    // Every block gets the same neutral mid-grey colour.
                    return new BlockType(name, solid, opaque, 0.75f, 0.75f, 0.75f);
                });
            }
        };
    }

    /**
     * Only the chunk column is checked; sectionY has no effect.
     */
    @Override
    public boolean isSectionLoaded(int sectionX, int sectionY, int sectionZ) {
        // A section counts as loaded when its chunk column is present.
        return level.getChunkSource().hasChunk(sectionX, sectionZ);
    }

    @Override
    public VoxelDataSource sectionData(int sectionX, int sectionY, int sectionZ) {
        // Null signals an unloaded section, as the interface promises.
        if (!isSectionLoaded(sectionX, sectionY, sectionZ)) return null;
        return new SectionSnapshot(sectionX, sectionY, sectionZ);
    }

    private final class SectionSnapshot implements VoxelDataSource {
        private final int baseX, baseY, baseZ;

        SectionSnapshot(int sectionX, int sectionY, int sectionZ) {
            // Shifting by 4 multiplies by 16: section 3 starts at block 48, section -1 at -16.
            this.baseX = sectionX << 4;
            this.baseY = sectionY << 4;
            this.baseZ = sectionZ << 4;
        }

        @Override
        public int blockId(int x, int y, int z) {
            return Block.getId(level.getBlockState(new BlockPos(x, y, z)));
        }

        @Override
        public int light(int x, int y, int z) {
            // Raw brightness with no sky darkening, kept in the [0, 15] range.
            LevelLightEngine lightEngine = level.getLightEngine();
            BlockPos pos = new BlockPos(x, y, z);
            return lightEngine.getRawBrightness(pos, 0);
        }

        @Override
        public BlockCatalog catalog() { return catalog; }
    }
}
