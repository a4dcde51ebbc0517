/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Position in blocks; yaw (Y rotation) and pitch (X rotation) in degrees. */
public class Entity {
    /**
     * Fixed here; in Minecraft eye height depends on entity type and pose.
     */
    private static final double EYE_HEIGHT = 1.62;
    private Vec3 position;
    private float yRot;
    private float xRot;

    public Entity(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The position at eye height (a player's, 1.62 above the feet). */
    public Vec3 getEyePosition() { return new Vec3(position.x(), position.y() + EYE_HEIGHT, position.z()); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }
}
