/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The game renderer's camera: where the player sees from, at the eyes (feet plus eye height). */
public class Camera {
    private static final double EYE_HEIGHT = 1.62;

    public Vec3 getPosition() {
        Vec3 feet = Minecraft.getInstance().player.position();
        return new Vec3(feet.x(), feet.y() + EYE_HEIGHT, feet.z());
    }
}
