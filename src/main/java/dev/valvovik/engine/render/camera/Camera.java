package dev.valvovik.engine.render.camera;

import dev.valvovik.engine.math.Frustum;
import dev.valvovik.engine.math.Mat4;
import dev.valvovik.engine.math.Vec3;

/**
 * A perspective camera. Immutable: mutate by producing a new instance via {@link #withAspect}/{@link #withPosition}.
 *
 * @param position  world-space eye position
 * @param yaw       rotation around +Y, in radians
 * @param pitch     rotation around +X, in radians
 * @param fovYDegrees vertical field of view in degrees
 * @param aspect    viewport width / height
 * @param zNear     near clip plane
 * @param zFar      far clip plane
 */
public final class Camera {

    private final Vec3 position;
    private final float yaw;
    private final float pitch;
    private final float fovYDegrees;
    private final float aspect;
    private final float zNear;
    private final float zFar;

    public Camera(Vec3 position, float yaw, float pitch, float fovYDegrees, float aspect, float zNear, float zFar) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.fovYDegrees = fovYDegrees;
        this.aspect = aspect;
        this.zNear = zNear;
        this.zFar = zFar;
    }

    public Vec3 position() {
        return position;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    /** The forward (view) direction derived from yaw and pitch. */
    public Vec3 forward() {
        // The cosine of pitch scales the horizontal part so yaw 0, pitch 0 gives (0, 0, -1);
        // positive pitch gives a negative Y component, so it tilts the view downward.
        float cp = (float) Math.cos(pitch);
        return new Vec3((float) Math.sin(yaw) * cp, (float) Math.sin(-pitch), (float) -Math.cos(yaw) * cp).normalized();
    }

    /** The view matrix (world &rarr; camera space). */
    public Mat4 viewMatrix() {
        Vec3 forward = forward();
        Vec3 eye = position;
        Vec3 center = eye.add(forward);
        // World +Y is the fixed up vector, so a pitch of plus or minus 90 degrees makes forward
        // parallel to up and leaves the look-at basis undefined.
        return Mat4.lookAt(eye, center, new Vec3(0.0f, 1.0f, 0.0f));
    }

    /** The projection matrix (camera &rarr; clip space). */
    public Mat4 projectionMatrix() {
        return Mat4.perspective(fovYDegrees, aspect, zNear, zFar);
    }

    /** The frustum for culling, from the combined view-projection matrix. */
    public Frustum frustum() {
        // The order is projection times view, which is the same order the chunk renderers use for
        // uMVP, so the culling planes match what is drawn.
        return Frustum.fromViewProjection(projectionMatrix().multiply(viewMatrix()));
    }

    /**
     * Only the aspect changes; a resize should call this instead of mutating the camera in place.
     */
    public Camera withAspect(float newAspect) {
        return new Camera(position, yaw, pitch, fovYDegrees, newAspect, zNear, zFar);
    }

    public Camera withPosition(Vec3 newPosition) {
        return new Camera(newPosition, yaw, pitch, fovYDegrees, aspect, zNear, zFar);
    }

}
