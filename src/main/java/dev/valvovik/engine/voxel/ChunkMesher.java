/*
 * Turns one 16×16×16 section into vertex data: mesh visits every cell, skips non-solid blocks, and
 * for each of the six faces checks the neighbour cell through the VoxelDataSource before emitting
 * the face via emitFace. Faces go to the opaque builder only for RenderLayer.OPAQUE blocks, and
 * every other layer lands in the second builder. Neighbour and light lookups cross the section
 * border, so the data source must answer for positions one block outside the section.
 */
package dev.valvovik.engine.voxel;

import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.render.RenderLayer;

/**
 * Simple face-culling chunk mesher.
 *
 * <p>The mesher skips faces hidden by opaque neighbours, uses a per-face shade table for baked face
 * lighting and splits geometry into an opaque bucket and a bucket for all other layers so that
 * content can be drawn in a separate pass.</p>
 */
public final class ChunkMesher {
    /**
     * Indexed like DIRS: ±x get 0.6, +y gets 1.0, -y gets 0.5 and ±z get 0.8.
     */
    private static final float[] FACE_SHADE = {
            0.60f, 0.60f,
            1.00f, 0.50f,
            0.80f, 0.80f
    };
    private static final int[][] DIRS = {
            {1, 0, 0},
            {-1, 0, 0},
            {0, 1, 0},
            {0, -1, 0},
            {0, 0, 1},
            {0, 0, -1}
    };

    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;
    private final VoxelDataSource data;

    public ChunkMesher(int sectionX, int sectionY, int sectionZ, VoxelDataSource data) {
        this.sectionX = sectionX;
        this.sectionY = sectionY;
        this.sectionZ = sectionZ;
        this.data = data;
    }

    public SectionMeshData mesh() {
        MeshBuilder opaque = new MeshBuilder(VertexFormat.POSITION_COLOR_UV_LIGHT, 4096);
        MeshBuilder translucent = new MeshBuilder(VertexFormat.POSITION_COLOR_UV_LIGHT, 512);

        // Section coordinates scale by 16 to world coordinates; for example, section 2 covers
        // world x 32 to 47.
        int baseX = sectionX * 16;
        int baseY = sectionY * 16;
        int baseZ = sectionZ * 16;

        for (int lx = 0; lx < 16; lx++) {
            for (int ly = 0; ly < 16; ly++) {
                for (int lz = 0; lz < 16; lz++) {
                    int wx = baseX + lx;
                    int wy = baseY + ly;
                    int wz = baseZ + lz;
                    int blockId = data.blockId(wx, wy, wz);
                    BlockType type = data.catalog().block(blockId);
                    if (!type.solid()) continue;
                    MeshBuilder target = type.layer() == RenderLayer.OPAQUE ? opaque : translucent;

                    for (int face = 0; face < 6; face++) {
                        int[] dir = DIRS[face];
                        int neighborId = data.blockId(wx + dir[0], wy + dir[1], wz + dir[2]);
                        BlockType neighbor = data.catalog().block(neighborId);
                        // Taken together, the two tests cull a face whenever the neighbour is
                        // opaque, whatever its type, while faces next to air or other non-opaque
                        // blocks are emitted.
                        boolean neighborSkips = neighbor.opaque() && neighbor != type;
                        boolean blendSame = neighbor == type && neighbor.opaque();
                        if (neighborSkips || blendSame) continue;
                        emitFace(target, face, type, wx, wy, wz);
                    }
                }
            }
        }

        // An empty builder yields null rather than an empty mesh, so consumers must null-check
        // each bucket.
        return new SectionMeshData(
                opaque.vertexCount() > 0 ? opaque.end() : null,
                translucent.vertexCount() > 0 ? translucent.end() : null
        );
    }

    private void emitFace(MeshBuilder builder, int face, BlockType type,
                           int wx, int wy, int wz) {
        float x = wx;
        float y = wy;
        float z = wz;
        // Light comes from the neighbour cell the face looks into, not from the block itself.
        int light = data.light(wx + DIRS[face][0], wy + DIRS[face][1], wz + DIRS[face][2]);
        float shade = FACE_SHADE[face];
        // For example, light 7 on the +x face gives (8/16)·0.6 = 0.3, and light 15 on the top face
        // gives 1.0.
        float brightness = ((light + 1f) / 16f) * shade;
        // The tint array is read at indices 0 to 2, so a tinter must return at least three values.
        float[] tint = data.tinter().tint(type, wx, wy, wz);
        float r = type.r() * tint[0] * brightness;
        float g = type.g() * tint[1] * brightness;
        float b = type.b() * tint[2] * brightness;
        float[][] corners;
        // Four corners per face, clockwise seen from outside; quad below takes them in reverse, so
        // every face is counter-clockwise (front) seen from outside.
        switch (face) {
            case 0 -> corners = new float[][]{{x + 1, y, z + 1}, {x + 1, y + 1, z + 1}, {x + 1, y + 1, z}, {x + 1, y, z}};
            case 1 -> corners = new float[][]{{x, y, z + 1}, {x, y, z}, {x, y + 1, z}, {x, y + 1, z + 1}};
            case 2 -> corners = new float[][]{{x, y + 1, z}, {x + 1, y + 1, z}, {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}};
            case 3 -> corners = new float[][]{{x, y, z}, {x, y, z + 1}, {x + 1, y, z + 1}, {x + 1, y, z}};
            case 4 -> corners = new float[][]{{x, y, z + 1}, {x, y + 1, z + 1}, {x + 1, y + 1, z + 1}, {x + 1, y, z + 1}};
            default -> corners = new float[][]{{x + 1, y, z}, {x + 1, y + 1, z}, {x, y + 1, z}, {x, y, z}};
        }

        // This is the vertex index before the face's four corners are added, so the quad indices
        // address exactly those corners.
        int base = builder.vertexCount();
        for (float[] corner : corners) {
            builder.positionColorUvLight(corner[0], corner[1], corner[2], r, g, b,
                    1f, corner[0] % 1f, corner[2] % 1f,
                    brightness, brightness);
        }
        builder.quad(base, base + 3, base + 2, base + 1);
    }
}
