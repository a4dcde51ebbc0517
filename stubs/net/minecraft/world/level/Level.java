/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level {
    public abstract ChunkSource getChunkSource();

    public abstract BlockState getBlockState(BlockPos pos);

    public abstract LevelLightEngine getLightEngine();
}
