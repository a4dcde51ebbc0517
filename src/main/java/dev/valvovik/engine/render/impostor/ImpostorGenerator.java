package dev.valvovik.engine.render.impostor;

import dev.valvovik.engine.voxel.BlockType;
import dev.valvovik.engine.voxel.VoxelDataSource;

/**
 * CPU-side generator that produces impostor colors from voxel data.
 * Averages the color of the topmost solid block in each column of a section.
 */
public final class ImpostorGenerator {

    /**
     * Section coordinates are in 16-block units, so section (2,-1,0) starts at block (32,-16,0).
     */
    public float[] generateColor(int sectionX, int sectionY, int sectionZ,
                                 VoxelDataSource data) {
        int baseX = sectionX * 16, baseY = sectionY * 16, baseZ = sectionZ * 16;

        float r = 0, g = 0, b = 0;
        int count = 0;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Find topmost solid block in this column
                for (int y = 15; y >= 0; y--) {
                    BlockType type = data.catalog().block(
                            data.blockId(baseX + x, baseY + y, baseZ + z));
                    if (type.solid()) {
                        r += type.r();
                        g += type.g();
                        b += type.b();
                        count++;
                        break;
                    }
                }
            }
        }

        // Returns null, not a color, when every column is empty; callers must check before
        // building an Impostor.
        if (count == 0) return null; // no solid block in the section
        // Plain average over columns that had a solid block, so a half-empty section is not
        // darkened.
        return new float[]{r / count, g / count, b / count};
    }
}
