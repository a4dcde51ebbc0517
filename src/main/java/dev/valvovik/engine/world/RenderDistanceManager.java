package dev.valvovik.engine.world;

import dev.valvovik.engine.math.Vec3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks which world sections are currently desired and loaded.
 *
 * <p>The manager combines render distance with forward-aware streaming planning to compute
 * which sections to load and which to unload.</p>
 */
public final class RenderDistanceManager {
    /**
     * all is the full desired list in priority order, not only the changes.
     */
    public record Plan(List<SectionCoord> toLoad, List<SectionCoord> toUnload, List<SectionCoord> all) {}

    private final StreamingPlanner planner = new StreamingPlanner();
    private int renderDistance = 8;
    private Vec3 lastCamera;
    private final Set<SectionCoord> loaded = new HashSet<>();

    public void setRenderDistance(int renderDistance) {
        // Clamped so the radius is at least one section.
        this.renderDistance = Math.max(1, renderDistance);
    }

    public int renderDistance() {
        return renderDistance;
    }

    public void markLoaded(SectionCoord coord) {
        loaded.add(coord);
    }

    public void markUnloaded(SectionCoord coord) {
        loaded.remove(coord);
    }

    /**
     * Computes the load and unload lists but does not change loaded; callers report results
     * through markLoaded and markUnloaded.
     */
    public Plan update(Vec3 cameraPosition, Vec3 forward) {
        lastCamera = cameraPosition;
        List<SectionCoord> desired = planner.plan(cameraPosition, forward, renderDistance);
        List<SectionCoord> toLoad = new ArrayList<>();

        Set<SectionCoord> desiredSet = new HashSet<>(desired);
        for (SectionCoord coord : desired) {
            if (!loaded.contains(coord)) {
                toLoad.add(coord);
            }
        }

        List<SectionCoord> toUnload = new ArrayList<>();
        // The desired set gives constant-time membership checks; toUnload comes from a HashSet, so
        // its order is unspecified.
        for (SectionCoord coord : loaded) {
            if (!desiredSet.contains(coord)) {
                toUnload.add(coord);
            }
        }

        return new Plan(toLoad, toUnload, desired);
    }

    /**
     * Returns true when the camera position of the last update lies further than
     * {@code threshold} from the origin.
     */
    public boolean cameraMoved(float threshold) {
        // Measures distance from the world origin, not from a previous position. It is false
        // before the first update or after clear.
        return lastCamera != null && lastCamera.length() > threshold;
    }

    public int loadedCount() {
        return loaded.size();
    }

    public void clear() {
        loaded.clear();
        lastCamera = null;
    }
}
