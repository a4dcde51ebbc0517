package dev.valvovik.engine.voxel;

/** Provides section data to the mesher through a narrow interface. */
public interface VoxelDataSource {
    /**
     * Must answer for coordinates one step outside the section, because the mesher queries the
     * neighbours of edge cells.
     */
    int blockId(int x, int y, int z);
    int light(int x, int y, int z);
    BlockCatalog catalog();

    /**
     * By default nothing is tinted; every face gets white.
     */
    default BlockTinter tinter() {
        return BlockTinter.NONE;
    }
}
