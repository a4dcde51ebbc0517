package dev.valvovik.engine.world;

import dev.valvovik.engine.math.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Builds prioritized section lists for render distance streaming.
 *
 * <p>Sections are sorted by distance to the camera, biased towards sections ahead of the camera,
 * so nearby sections and sections in view direction come first. The planner returns only section
 * identity and ordering; GPU uploads and source construction stay with the caller.</p>
 */
public final class StreamingPlanner {
    public List<SectionCoord> plan(Vec3 cameraPosition, Vec3 forward, int renderDistance) {
        // Floor division puts negative positions in the right section, e.g. x = -0.5 gives section
        // -1.
        int centerX = (int)Math.floor(cameraPosition.x() / 16.0);
        int centerY = (int)Math.floor(cameraPosition.y() / 16.0);
        int centerZ = (int)Math.floor(cameraPosition.z() / 16.0);

        List<SectionCoord> sections = new ArrayList<>();
        for (int dx = -renderDistance; dx <= renderDistance; dx++) {
            for (int dy = -renderDistance; dy <= renderDistance; dy++) {
                for (int dz = -renderDistance; dz <= renderDistance; dz++) {
                    // Keeps a sphere of sections rather than a cube; radius 8 keeps offsets up to
                    // 8 along each axis, but not the cube corners.
                    if (dx * dx + dy * dy + dz * dz > renderDistance * renderDistance) continue;
                    sections.add(new SectionCoord(centerX + dx, centerY + dy, centerZ + dz));
                }
            }
        }

        sections.sort(Comparator.comparingDouble(s -> {
            Vec3 sCenter = new Vec3(s.worldX() + 8f, s.worldY() + 8f, s.worldZ() + 8f);
            Vec3 delta = sCenter.sub(cameraPosition);
            float distance = delta.length();
            // When the camera sits at a section centre, delta is zero and the result depends on
            // how normalized() handles a zero vector.
            float dot = forward.dot(delta.normalized());
            // up to one section of bonus for sections in the forward direction
            float predictive = (dot + 1f) * 0.5f;
            // The score ranges from distance to distance - 16. Looking straight at a section
            // subtracts 16; a section directly behind gets no bonus.
            return distance - predictive * 16f;
        }));

        return sections;
    }
}
