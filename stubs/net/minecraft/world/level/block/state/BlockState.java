/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    /**
     * Only Blocks.AIR counts; Minecraft also treats cave and void air as air.
     */
    public boolean isAir() { return block.isAir(); }

    /** Full opaque cube: hides the faces of its neighbours. */
    public boolean canOcclude() { return block.canOcclude(); }

    public boolean isSolid() { return block.isSolid(); }
}
