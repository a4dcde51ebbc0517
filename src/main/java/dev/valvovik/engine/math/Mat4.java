package dev.valvovik.engine.math;

/**
 * Immutable 4x4 float matrix in the OpenGL convention: column vectors, stored column-major
 * ({@code toArray()[col * 4 + row]}), so {@code a.multiply(b)} applies {@code b} first.
 */
public final class Mat4 {
    private final float[] m;

    public Mat4(float[] columnMajor) {
        if (columnMajor.length != 16) {
            throw new IllegalArgumentException("Mat4 needs 16 values");
        }
        // The array is cloned so that a caller changing its array afterwards cannot alter this
        // immutable matrix.
        this.m = columnMajor.clone();
    }

    /** GL perspective projection (clip z in -1..1); the field of view is in degrees. */
    public static Mat4 perspective(float fovYDegrees, float aspect, float near, float far) {
        // f is the cotangent of half the field of view; 90 degrees gives f = 1.
        float f = (float) (1.0 / Math.tan(Math.toRadians(fovYDegrees) / 2.0));
        float[] r = new float[16];
        r[0] = f / aspect;
        r[5] = f;
        // Maps eye z = -near to clip z -1 and eye z = -far to +1.
        r[10] = (far + near) / (near - far);
        // Column 2, row 3: sets clip w to -z of the eye position, which is what gives the
        // perspective divide.
        r[11] = -1f;
        r[14] = 2f * far * near / (near - far);
        return new Mat4(r);
    }

    /** Right-handed view matrix looking from {@code eye} at {@code center}. */
    public static Mat4 lookAt(Vec3 eye, Vec3 center, Vec3 up) {
        Vec3 f = center.sub(eye).normalized();
        // An up vector parallel to the view direction gives a zero cross product, which normalizes
        // to zero and leaves a degenerate matrix.
        Vec3 s = f.cross(up).normalized();
        Vec3 u = s.cross(f);
        // Each group of four values is one column, so the rows of the rotation part are s, u and
        // -f.
        return new Mat4(new float[]{
            s.x(), u.x(), -f.x(), 0f,
            s.y(), u.y(), -f.y(), 0f,
            s.z(), u.z(), -f.z(), 0f,
            -s.dot(eye), -u.dot(eye), f.dot(eye), 1f});
    }

    public static Mat4 translation(float x, float y, float z) {
        return new Mat4(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1});
    }

    /** Rotation about +X by {@code radians}. */
    public static Mat4 rotationX(float radians) {
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians);
        // Column 1 is (0, c, s): +Y turns toward +Z as the angle grows.
        return new Mat4(new float[]{1, 0, 0, 0, 0, c, s, 0, 0, -s, c, 0, 0, 0, 0, 1});
    }

    /** Rotation about +Y by {@code radians}. */
    public static Mat4 rotationY(float radians) {
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians);
        // Column 0 is (c, 0, -s): +X turns toward -Z, following the right-hand rule about +Y.
        return new Mat4(new float[]{c, 0, -s, 0, 0, 1, 0, 0, s, 0, c, 0, 0, 0, 0, 1});
    }

    /** {@code this × other}. */
    public Mat4 multiply(Mat4 other) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    // Entry (row, col) is the sum over k of this(row, k) times other(k, col).
                    sum += m[k * 4 + row] * other.m[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        return new Mat4(r);
    }

    /** A copy of the column-major values. */
    public float[] toArray() {
        return m.clone();
    }
}
