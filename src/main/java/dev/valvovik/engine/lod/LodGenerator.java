package dev.valvovik.engine.lod;

import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.voxel.BlockType;
import dev.valvovik.engine.voxel.SectionMeshData;
import dev.valvovik.engine.voxel.VoxelDataSource;

/**
 * Generates a coarse, approximated mesh for a section by grouping
 * blocks into macro-blocks of {@link LodLevel#blockSize()} and emitting one
 * cube per macro-block that contains a solid block.
 */
public final class LodGenerator {
    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;
    private final VoxelDataSource data;
    private final int blockSize;

    public LodGenerator(int sectionX, int sectionY, int sectionZ, VoxelDataSource data, LodLevel level) {
        this.sectionX = sectionX;
        this.sectionY = sectionY;
        this.sectionZ = sectionZ;
        this.data = data;
        this.blockSize = level.blockSize();
    }

    /**
     * Walks every macro-block of the 16-block section and emits a cube only for solid ones; faces
     * against a solid macro neighbour are culled. Returns mesh data with a null mesh when nothing
     * was emitted.
     */
    public SectionMeshData mesh() {
        MeshBuilder builder = new MeshBuilder(VertexFormat.POSITION_COLOR_UV_LIGHT, 1024);
        int baseX = sectionX * 16;
        int baseY = sectionY * 16;
        int baseZ = sectionZ * 16;
        // Assumes blockSize divides 16: with 4 this gives 4 macro-blocks per axis, so at most 64
        // cubes.
        int macroCount = 16 / blockSize;
        for (int mx = 0; mx < macroCount; mx++) {
            for (int my = 0; my < macroCount; my++) {
                for (int mz = 0; mz < macroCount; mz++) {
                    if (!macroBlockSolid(baseX, baseY, baseZ, mx, my, mz)) {
                        continue;
                    }
                    // Order is +X, -X, +Y, -Y, +Z, -Z; emitFace indexes this array by that
                    // position.
                    int[] solidNeighbors = {
                            macroBlockSolid(baseX, baseY, baseZ, mx + 1, my, mz) ? 1 : 0,
                            macroBlockSolid(baseX, baseY, baseZ, mx - 1, my, mz) ? 1 : 0,
                            macroBlockSolid(baseX, baseY, baseZ, mx, my + 1, mz) ? 1 : 0,
                            macroBlockSolid(baseX, baseY, baseZ, mx, my - 1, mz) ? 1 : 0,
                            macroBlockSolid(baseX, baseY, baseZ, mx, my, mz + 1) ? 1 : 0,
                            macroBlockSolid(baseX, baseY, baseZ, mx, my, mz - 1) ? 1 : 0
                    };
                    emitMacroCube(builder, mx, my, mz, solidNeighbors, baseX, baseY, baseZ);
                }
            }
        }
        // An empty section yields null rather than an empty MeshData, so callers must handle a
        // null mesh.
        return new SectionMeshData(builder.vertexCount() > 0 ? builder.end() : null, null);
    }

    /**
     * Out-of-section neighbours count as not solid, so faces on the section border are always
     * emitted.
     */
    private boolean macroBlockSolid(int baseX, int baseY, int baseZ, int mx, int my, int mz) {
        if (mx < 0 || my < 0 || mz < 0 || mx * blockSize >= 16 || my * blockSize >= 16 || mz * blockSize >= 16) {
            return false;
        }
        int wx = baseX + mx * blockSize;
        int wy = baseY + my * blockSize;
        int wz = baseZ + mz * blockSize;
        for (int dx = 0; dx < blockSize; dx++) {
            for (int dy = 0; dy < blockSize; dy++) {
                for (int dz = 0; dz < blockSize; dz++) {
                    // Stops at the first solid block; one solid block makes the whole macro-block
                    // solid.
                    BlockType type = data.catalog().block(data.blockId(wx + dx, wy + dy, wz + dz));
                    if (type.solid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void emitMacroCube(MeshBuilder builder, int mx, int my, int mz, int[] solidNeighbors, int baseX, int baseY, int baseZ) {
        // Vertex positions are in world space: the section's base offsets are added.
        float x = baseX + mx * blockSize;
        float y = baseY + my * blockSize;
        float z = baseZ + mz * blockSize;
        float s = blockSize;
        // Use the center light of the macro-block as a constant brightness.
        int light = data.light(baseX + mx * blockSize + blockSize / 2,
                baseY + my * blockSize + blockSize / 2,
                baseZ + mz * blockSize + blockSize / 2);
        // Maps light 0..15 to brightness 1/16..1; light 15 gives exactly 1.0.
        float brightness = (light + 1f) / 16f;
        // Flat color per face with brightness modulation; face indices follow the solidNeighbors order.
        // +X
        emitFace(builder, solidNeighbors, 0, new float[][]{{x + s,y,z + s},{x + s,y + s,z + s},{x + s,y + s,z},{x + s,y,z}}, brightness);
        // -X
        emitFace(builder, solidNeighbors, 1, new float[][]{{x,y,z + s},{x,y,z},{x,y + s,z},{x,y + s,z + s}}, brightness);
        // +Y
        emitFace(builder, solidNeighbors, 2, new float[][]{{x,y + s,z},{x + s,y + s,z},{x + s,y + s,z + s},{x,y + s,z + s}}, brightness);
        // -Y
        emitFace(builder, solidNeighbors, 3, new float[][]{{x,y,z},{x,y,z + s},{x + s,y,z + s},{x + s,y,z}}, brightness);
        // -Z
        emitFace(builder, solidNeighbors, 5, new float[][]{{x + s,y,z},{x + s,y + s,z},{x,y + s,z},{x,y,z}}, brightness);
        // +Z
        emitFace(builder, solidNeighbors, 4, new float[][]{{x,y,z + s},{x,y + s,z + s},{x + s,y + s,z + s},{x + s,y,z + s}}, brightness);
    }

    private void emitFace(MeshBuilder builder, int[] solidNeighbors, int face, float[][] corners, float brightness) {
        if (solidNeighbors[face] != 0) {
            return;
        }
        // Indices are taken relative to the builder's running vertex count so quads from earlier
        // faces stay valid. Corners come clockwise seen from outside and are taken in reverse, so
        // every face is counter-clockwise (front) seen from outside.
        int base = builder.vertexCount();
        for (float[] c : corners) {
            // UV is x/16 and z/16 on every face, so for example a corner at x=8, z=4 maps to (0.5,
            // 0.25).
            float u = c[0] / 16f;
            float v = c[2] / 16f;
            builder.positionColorUvLight(c[0], c[1], c[2], 0.8f * brightness, 0.8f * brightness, 0.8f * brightness, 1f, u, v, brightness, brightness);
        }
        builder.quad(base, base + 3, base + 2, base + 1);
    }
}
