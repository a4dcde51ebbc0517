package dev.valvovik.engine.math;

/** The six clip planes of a view-projection matrix, in world space. */
public final class Frustum {
    /** Each plane is (a, b, c, d) with a point inside when a*x + b*y + c*z + d >= 0. */
    private final float[][] planes;

    private Frustum(float[][] planes) {
        this.planes = planes;
    }

    /** Extracts the planes from a GL clip-space {@code projection × view} matrix. */
    public static Frustum fromViewProjection(Mat4 viewProjection) {
        float[] m = viewProjection.toArray();
        float[][] planes = new float[6][4];
        for (int i = 0; i < 6; i++) {
            int axis = i / 2;
            float sign = (i % 2 == 0) ? 1f : -1f;
            for (int col = 0; col < 4; col++) {
                // Row 3 plus or minus row i/2, read column-major: i = 0..5 gives left, right,
                // bottom, top, near, far. The planes are not normalized.
                planes[i][col] = m[col * 4 + 3] + sign * m[col * 4 + axis];
            }
        }
        return new Frustum(planes);
    }

    /** False only when the box lies wholly outside one plane. */
    public boolean intersects(Aabb box) {
        for (float[] p : planes) {
            // Takes the box corner farthest along the plane normal. If even that corner is
            // outside, the whole box is.
            float x = p[0] >= 0 ? box.maxX() : box.minX();
            float y = p[1] >= 0 ? box.maxY() : box.minY();
            float z = p[2] >= 0 ? box.maxZ() : box.minZ();
            if (p[0] * x + p[1] * y + p[2] * z + p[3] < 0) {
                return false;
            }
        }
        return true;
    }

    public boolean intersectsSphere(Vec3 center, float radius) {
        for (float[] p : planes) {
            // The planes are unnormalized, so the signed value is distance times len, and the
            // radius is scaled to match.
            float len = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            if (p[0] * center.x() + p[1] * center.y() + p[2] * center.z() + p[3] < -radius * len) {
                return false;
            }
        }
        return true;
    }
}
