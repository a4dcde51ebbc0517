/*
 * Checks that Camera.frustum() follows the view direction. From (8, 8, 8), yaw 0 keeps section (0,
 * 0, -3) and culls (0, 0, 3), and yaw pi swaps which of the two is kept.
 */
package dev.valvovik.engine.render.camera;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.math.Aabb;
import dev.valvovik.engine.math.Frustum;
import dev.valvovik.engine.math.Vec3;

import org.junit.jupiter.api.Test;

class CameraTest {
    @Test
    void frustumKeepsSectionInFrontAndCullsSectionBehind() {
        // Yaw 0, pitch 0 looks along -Z.
        Camera camera = new Camera(new Vec3(8f, 8f, 8f), 0f, 0f, 70f, 16f / 9f, 0.1f, 200f);
        Frustum frustum = camera.frustum();
        // Section z -3 lies ahead, along -Z.
        assertTrue(frustum.intersects(Aabb.ofSection(0, 0, -3)));
        assertFalse(frustum.intersects(Aabb.ofSection(0, 0, 3)));
        // Turned round (yaw pi) the two swap.
        Frustum turned = new Camera(new Vec3(8f, 8f, 8f), (float) Math.PI, 0f, 70f, 16f / 9f, 0.1f, 200f).frustum();
        assertTrue(turned.intersects(Aabb.ofSection(0, 0, 3)));
        assertFalse(turned.intersects(Aabb.ofSection(0, 0, -3)));
    }
}
