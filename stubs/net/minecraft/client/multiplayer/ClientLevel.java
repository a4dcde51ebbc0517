/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The client's level: block ids stored per loaded chunk column (16 x {@link #HEIGHT} x 16, from
 * y = 0). Sky light is 15 from the highest occluding block of a column up and falls by one per
 * block below it; there is no block light.
 */
public class ClientLevel extends Level {
    /**
     * Build height is 0..127 here; Minecraft's overworld spans y -64 to 319.
     */
    public static final int HEIGHT = 128;

    private final Map<Long, short[]> columns = new ConcurrentHashMap<>();

    /** Loads the chunk columns minChunk..maxChunk (both ways, inclusive), empty. */
    public ClientLevel(int minChunk, int maxChunk) {
        for (int cx = minChunk; cx <= maxChunk; cx++)
            for (int cz = minChunk; cz <= maxChunk; cz++)
                columns.put(key(cx, cz), new short[16 * HEIGHT * 16]);
    }

    /**
     * Rolling stone and dirt under grass around height 70, its hollows below 68 filled with ice,
     * and a glass pillar at (8, 8).
     */
    public static ClientLevel generate(int minChunk, int maxChunk) {
        ClientLevel level = new ClientLevel(minChunk, maxChunk);
        for (int x = minChunk * 16; x < (maxChunk + 1) * 16; x++)
            for (int z = minChunk * 16; z < (maxChunk + 1) * 16; z++) {
                int top = (int) Math.round(69 + 4 * Math.sin(x / 9.0) + 3 * Math.cos(z / 7.0));
                for (int y = 0; y <= Math.max(top, 67); y++) {
                    Block block = y > top ? Blocks.ICE : y == top ? Blocks.GRASS_BLOCK
                            : y > top - 4 ? Blocks.DIRT : Blocks.STONE;
                    level.setBlock(new BlockPos(x, y, z), block.defaultBlockState());
                }
            }
        int pillarBase = level.surfaceY(8, 8) + 1;
        for (int y = pillarBase; y < pillarBase + 6; y++)
            level.setBlock(new BlockPos(8, y, 8), Blocks.GLASS.defaultBlockState());
        return level;
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private short[] column(int x, int z) {
        return columns.get(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
    }

    private static int index(int x, int y, int z) {
        return (Math.floorMod(x, 16) * HEIGHT + y) * 16 + Math.floorMod(z, 16);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        short[] column = column(pos.x(), pos.z());
        if (column == null || pos.y() < 0 || pos.y() >= HEIGHT) return;
        column[index(pos.x(), pos.y(), pos.z())] = (short) Block.getId(state);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        short[] column = column(pos.x(), pos.z());
        if (column == null || pos.y() < 0 || pos.y() >= HEIGHT) return Blocks.AIR.defaultBlockState();
        return Block.stateById(column[index(pos.x(), pos.y(), pos.z())]);
    }

    /** Height of the highest non-air block at (x, z), or -1 for an empty or unloaded column. */
    public int surfaceY(int x, int z) {
        return topY(x, z, false);
    }

    private int topY(int x, int z, boolean occludingOnly) {
        for (int y = HEIGHT - 1; y >= 0; y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (occludingOnly ? state.canOcclude() : !state.isAir()) return y;
        }
        return -1;
    }

    @Override
    public ChunkSource getChunkSource() {
        return (chunkX, chunkZ) -> columns.containsKey(key(chunkX, chunkZ));
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return (pos, skyDarken) -> {
            int depth = Math.max(0, topY(pos.x(), pos.z(), true) - pos.y());
            return Math.max(0, 15 - depth - skyDarken);
        };
    }
}
