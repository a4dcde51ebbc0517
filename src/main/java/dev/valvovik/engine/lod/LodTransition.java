package dev.valvovik.engine.lod;

import dev.valvovik.engine.world.SectionCoord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Smooth LOD transitions.
 *
 * <p>When a section's target LOD changes the renderer can blend between the
 * old and new level instead of popping.  {@link #update(SectionCoord, int)}
 * advances a per-section interpolation factor in [0, 1].
 */
public final class LodTransition {

    private record State(int targetDepth, float progress) {}

    private final Map<SectionCoord, State> states = new ConcurrentHashMap<>();
    private final float speed;

    /**
     * @param framesToComplete number of frames for a transition to reach 1.0
     */
    public LodTransition(int framesToComplete) {
        // A count below 1 is treated as 1, so the fade completes on the next update.
        this.speed = 1f / Math.max(1, framesToComplete);
    }

    /**
     * Advance the fade of a section's LOD transition.
     *
     * <p>When the LOD level changes the progress restarts at 0, ramping up to 1
     * over {@code framesToComplete} frames.  Once reached, the progress holds at
     * 1 until the level changes again.
     */
    public float update(SectionCoord coord, int targetDepth) {
        // Each update stores a new immutable State; get then put is not atomic, so concurrent
        // updates for one coord can lose a step.
        State current = states.get(coord);
        if (current != null && current.targetDepth() == targetDepth) {
            float progress = Math.min(1f, current.progress() + speed);
            states.put(coord, new State(targetDepth, progress));
            return progress;
        }
        // LOD level changed (or first seen) — restart the fade.
        states.put(coord, new State(targetDepth, 0f));
        return 0f;
    }

    /**
     * Untracked sections report 1, meaning fully transitioned.
     */
    public float factor(SectionCoord coord) {
        State s = states.get(coord);
        return s == null ? 1f : s.progress();
    }

    public void forget(SectionCoord coord) {
        states.remove(coord);
    }

    public void clear() {
        states.clear();
    }

    public int trackedCount() {
        return states.size();
    }
}
