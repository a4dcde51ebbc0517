/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.level.block;

/** The blocks the stand-in's terrain is made of; glass and ice let light and sight through. */
public final class Blocks {
    public static final Block AIR = Block.AIR;
    public static final Block STONE = new Block("block.minecraft.stone", true, true);
    public static final Block DIRT = new Block("block.minecraft.dirt", true, true);
    public static final Block GRASS_BLOCK = new Block("block.minecraft.grass_block", true, true);
    public static final Block GLASS = new Block("block.minecraft.glass", true, false);
    public static final Block ICE = new Block("block.minecraft.ice", true, false);

    private Blocks() {
    }
}
