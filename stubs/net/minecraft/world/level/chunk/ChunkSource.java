/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.level.chunk;

public interface ChunkSource {
    boolean hasChunk(int chunkX, int chunkZ);
}
