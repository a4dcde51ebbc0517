/*
 * Immutable float 3-vector math in which each operation returns a new Vec3; length and normalized
 * are built on dot.
 */
package dev.valvovik.engine.math;

/** Immutable three-component float vector. */
public record Vec3(float x, float y, float z) {

    public Vec3 add(Vec3 o) {
        return new Vec3(x + o.x, y + o.y, z + o.z);
    }

    public Vec3 sub(Vec3 o) {
        return new Vec3(x - o.x, y - o.y, z - o.z);
    }

    public Vec3 scale(float s) {
        return new Vec3(x * s, y * s, z * s);
    }

    public float dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    /**
     * Right-handed cross product: (1, 0, 0) × (0, 1, 0) gives (0, 0, 1).
     */
    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public float lengthSquared() {
        return dot(this);
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    /** The unit vector in this direction; a zero vector normalizes to itself. */
    public Vec3 normalized() {
        float len = length();
        // The test is exact, so a tiny non-zero vector is still scaled by a very large reciprocal.
        return len == 0f ? this : scale(1f / len);
    }
}
