package dev.valvovik.engine.render.occlusion;

/**
 * Order of constants is not relied on here.
 */
public enum VisibilityState {
    UNKNOWN,            // not yet evaluated
    VISIBLE_LAST_FRAME, // rendered in previous frame
    CULLED_LAST_FRAME   // culled in previous frame
}
