/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client.renderer;

import net.minecraft.client.DeltaTracker;

public class GameRenderer {
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
    }

    public void renderLevel(DeltaTracker deltaTracker) {
    }
}
