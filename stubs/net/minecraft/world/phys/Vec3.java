/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
