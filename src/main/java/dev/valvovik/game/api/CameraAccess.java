/*
 * Read-only camera pose and projection parameters the engine can query.
 */
package dev.valvovik.game.api;

import dev.valvovik.engine.math.Vec3;

/** Camera queries. */
public interface CameraAccess {
    Vec3 position();
    /**
     * Radians in the Minecraft implementation, unlike the degrees of fovYDegrees.
     */
    float yaw();
    float pitch();
    float fovYDegrees();
    float aspect();
}
