/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LevelLightEngine {
    /** Light level 0..15 at the position, with the sky light reduced by {@code skyDarken}. */
    int getRawBrightness(BlockPos pos, int skyDarken);
}
