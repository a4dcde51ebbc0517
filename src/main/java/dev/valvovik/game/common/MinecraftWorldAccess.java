package dev.valvovik.game.common;

import dev.valvovik.engine.voxel.BlockCatalog;
import dev.valvovik.engine.voxel.BlockType;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.game.api.WorldAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

/** Bridges a Minecraft level to the neutral WorldAccess. Section data is read lazily from the
 * level; block types are derived from block states on first use. */
public final class MinecraftWorldAccess implements WorldAccess {
    private final class_1937 level;
    private final BlockCatalog catalog;

    public MinecraftWorldAccess(class_1937 level) {
        this.level = level;
        this.catalog = buildCatalog(level);
    }

    /**
     * The level argument is not read; the catalog depends only on the global block state ids.
     */
    private static BlockCatalog buildCatalog(class_1922 dummy) {
        // Block types are created per block state id on first lookup and cached; air and
        // unknown ids map to BlockType.AIR.
        Map<Integer, BlockType> types = new ConcurrentHashMap<>();
        return new BlockCatalog() {
            @Override public BlockType block(int blockId) {
                class_2680 state = class_2248.method_9531(blockId);
                if (state == null || state.method_26215()) return BlockType.AIR;
                // The cache is concurrent, since build threads look blocks up at the same time.
                return types.computeIfAbsent(blockId, id -> {
                    class_2248 block = state.method_26204();
                    // Solid includes opaque states plus those matched by the second predicate, so
                    // every opaque type is also solid.
                    boolean solid = state.method_26225() || state.method_51367();
                    boolean opaque = state.method_26225();
                    return new BlockType(block.method_63499(), solid, opaque, 0.75f, 0.75f, 0.75f);
                });
            }
        };
    }

    @Override
    public boolean isSectionLoaded(int sectionX, int sectionY, int sectionZ) {
        // Loading is checked per column; sectionY is ignored, so any height in a loaded column
        // reports loaded.
        return level.method_8398().method_12123(sectionX, sectionZ);
    }

    @Override
    public VoxelDataSource sectionData(int sectionX, int sectionY, int sectionZ) {
        if (!isSectionLoaded(sectionX, sectionY, sectionZ)) return null;
        return new SectionSnapshot(sectionX, sectionY, sectionZ);
    }

    /** A lazy view of the level for one section; reads blocks and light on demand. */
    private final class SectionSnapshot implements VoxelDataSource {
        private final int baseX, baseY, baseZ;
        SectionSnapshot(int sectionX, int sectionY, int sectionZ) {
            // Shift by 4 gives the section's block origin, for example section -2 gives -32.
            this.baseX = sectionX << 4;
            this.baseY = sectionY << 4;
            this.baseZ = sectionZ << 4;
        }
        @Override public int blockId(int x, int y, int z) {
            // Coordinates are used as given, as world positions; the base fields are not added.
            class_2680 state = level.method_8320(new class_2338(x, y, z));
            return class_2248.method_9507(state);
        }
        @Override public int light(int x, int y, int z) {
            class_2338 pos = new class_2338(x, y, z);
            int sky = level.method_8314(class_1944.field_9284, pos);
            int blk = level.method_8314(class_1944.field_9282, pos);
            // Sky and block light are combined by taking the larger of the two values rather than
            // summing them.
            return Math.max(sky, blk);
        }
        @Override public BlockCatalog catalog() { return catalog; }
    }
}
