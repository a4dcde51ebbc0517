package dev.valvovik.engine.render.occlusion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks consecutive frame-occlusion counts per section using packed long keys
 * for memory efficiency. A section is "stably occluded" when culled for
 * {@code thresholdFrames} consecutive frames.
 *
 * <p>Packed key layout: 18 bits x, 18 bits y, 18 bits z.</p>
 */
public final class VisibilitySet {

    /**
     * Only sections culled at least once have an entry; a visible section is removed rather than
     * stored as zero.
     */
    private final Map<Long, Integer> consecutiveCulls = new ConcurrentHashMap<>();
    private final int thresholdFrames;

    public VisibilitySet(int thresholdFrames) {
        // A threshold below 1 is raised to 1, so a single cull can already count as occluded.
        this.thresholdFrames = Math.max(1, thresholdFrames);
    }

    private static long key(int x, int y, int z) {
        // Each coordinate keeps its low 18 bits, so values outside -131072..131071 wrap and can
        // share a key with another section.
        return ((long) (x & 0x3FFFF))
                | ((long) (y & 0x3FFFF) << 18)
                | ((long) (z & 0x3FFFF) << 36);
    }

    /** Returns true if the section has been culled for enough consecutive frames. */
    public boolean isOccluded(int sectionX, int sectionY, int sectionZ) {
        return consecutiveCulls.getOrDefault(key(sectionX, sectionY, sectionZ), 0)
                >= thresholdFrames;
    }

    /** Mark a section as visible this frame (clears its cull count). */
    public void markVisible(int sectionX, int sectionY, int sectionZ) {
        consecutiveCulls.remove(key(sectionX, sectionY, sectionZ));
    }

    /** Mark a section as culled this frame (increments its cull count). */
    public void markCulled(int sectionX, int sectionY, int sectionZ) {
        // Counts up by one per call and is not capped; calling twice in one frame counts two
        // frames.
        consecutiveCulls.merge(key(sectionX, sectionY, sectionZ), 1, Integer::sum);
    }

    /** Number of sections whose culls are being actively tracked. */
    public int trackedCount() { return consecutiveCulls.size(); }

    /** Clear all tracking state. */
    public void clear() { consecutiveCulls.clear(); }
}
