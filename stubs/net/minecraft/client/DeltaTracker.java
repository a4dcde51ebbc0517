/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client;

/** Time between frames, in game ticks (one tick is 50 ms). */
public final class DeltaTracker {
    private final float realtimeDeltaTicks;

    public DeltaTracker(float realtimeDeltaTicks) { this.realtimeDeltaTicks = realtimeDeltaTicks; }

    public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
}
