/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Position in blocks; yaw (Y rotation) and pitch (X rotation) in degrees. */
public class Entity {
    private Vec3 position;
    private float yRot;
    private float xRot;

    public Entity(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() { return position; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }
}
