/*
 * Immutable block definition: solidity and opacity drive the mesher's face emission and culling,
 * layer picks its mesh bucket, and r, g, b are a base colour that the mesher multiplies by tint
 * and brightness. Instances are compared by identity because there is no equals override, so each
 * type needs one shared instance.
 */
package dev.valvovik.engine.voxel;

import dev.valvovik.engine.render.RenderLayer;

/** Per-face-free block definition suitable for simple chunk rendering. */
public final class BlockType {
    /**
     * Non-solid, so the mesher emits nothing for it, and non-opaque, so it never hides a
     * neighbour's face.
     */
    public static final BlockType AIR = new BlockType("air", false, false, RenderLayer.CUTOUT, 1f, 1f, 1f);

    private final String name;
    private final boolean solid;
    private final boolean opaque;
    private final RenderLayer layer;
    private final float r;
    private final float g;
    private final float b;

    public BlockType(String name, boolean solid, boolean opaque, RenderLayer layer, float r, float g, float b) {
        this.name = name;
        this.solid = solid;
        this.opaque = opaque;
        this.layer = layer;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public BlockType(String name, boolean solid, boolean opaque, float r, float g, float b) {
        this(name, solid, opaque, RenderLayer.OPAQUE, r, g, b);
    }

    public String name() {
        return name;
    }

    public boolean solid() {
        return solid;
    }

    public boolean opaque() {
        return opaque;
    }

    public RenderLayer layer() {
        return layer;
    }

    public boolean isTranslucent() {
        return layer == RenderLayer.TRANSLUCENT;
    }

    public float r() {
        return r;
    }

    public float g() {
        return g;
    }

    public float b() {
        return b;
    }
}
