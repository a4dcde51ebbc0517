/*
 * Axis-aligned box record whose constructor rejects inverted extents, with factories for unit
 * cells and for 16-block sections.
 */
package dev.valvovik.engine.math;

/** Axis-aligned bounding box in world space. */
public record Aabb(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    /**
     * Equal min and max pass, so a flat box is valid; only min above max throws.
     */
    public Aabb {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Invalid AABB extents");
        }
    }

    public Vec3 center() {
        return new Vec3((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f);
    }

    public static Aabb ofCell(int x, int y, int z) {
        return new Aabb(x, y, z, x + 1f, y + 1f, z + 1f);
    }

    public static Aabb ofSection(int sectionX, int sectionY, int sectionZ) {
        // Section (1, 0, -1) spans x 16 to 32, y 0 to 16 and z -16 to 0.
        return new Aabb(sectionX * 16f,
                sectionY * 16f,
                sectionZ * 16f,
                sectionX * 16f + 16f,
                sectionY * 16f + 16f,
                sectionZ * 16f + 16f);
    }
}
