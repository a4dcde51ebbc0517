/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/** A block kind with one default state; ids are handed out in registration order (air is 0). */
public class Block {
    private static final List<BlockState> STATES = new ArrayList<>();

    public static final Block AIR = new Block("block.minecraft.air", false, false);

    private final String descriptionId;
    private final boolean solid;
    private final boolean occludes;
    private final BlockState defaultState;
    private final int id;

    public Block(String descriptionId, boolean solid, boolean occludes) {
        this.descriptionId = descriptionId;
        this.solid = solid;
        this.occludes = occludes;
        this.defaultState = new BlockState(this);
        synchronized (STATES) {
            this.id = STATES.size();
            STATES.add(defaultState);
        }
    }

    public static BlockState stateById(int id) {
        synchronized (STATES) {
            return id >= 0 && id < STATES.size() ? STATES.get(id) : null;
        }
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : state.getBlock().id;
    }

    public BlockState defaultBlockState() { return defaultState; }

    public String getDescriptionId() { return descriptionId; }

    public boolean isAir() { return this == AIR; }

    public boolean isSolid() { return solid; }

    public boolean canOcclude() { return occludes; }
}
