/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
