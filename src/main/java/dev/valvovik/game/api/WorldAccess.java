package dev.valvovik.game.api;

import dev.valvovik.engine.voxel.VoxelDataSource;

/**
 * Provides voxel data to the engine, which consumes it to build meshes.
 */
public interface WorldAccess {
    /**
     * Voxel data for the given section, or {@code null} when the section
     * is not loaded.
     */
    VoxelDataSource sectionData(int chunkX, int chunkY, int chunkZ);

    /** True when the section can produce valid data. False for unloaded chunks. */
    boolean isSectionLoaded(int chunkX, int chunkY, int chunkZ);
}
