package dev.valvovik.engine.render;

/**
 * Distance fog for the main scene passes.
 *
 * @param enabled whether fog is applied at all
 * @param density fog density (non-negative)
 * @param start   fog start distance (non-negative)
 * @param end     fog end distance (greater than start)
 * @param r       fog colour red
 * @param g       fog colour green
 * @param b       fog colour blue
 */
public record FogParameters(boolean enabled, float density,
                            float start, float end,
                            float r, float g, float b) {

    /** Disabled fog. */
    public static final FogParameters NONE =
            new FogParameters(false, 0f, 0f, 1f, 0.5f, 0.6f, 0.7f);

    /**
     * The end must be strictly greater than start, so a zero-length fog range is rejected. Colour
     * components are not range-checked.
     */
    public FogParameters {
        if (density < 0f || start < 0f || end <= start) {
            throw new IllegalArgumentException("Invalid fog parameters");
        }
    }

    /** The RGB colour as a new three-element array. */
    public float[] color() {
        // A fresh array on each call, so callers cannot change the record's colour through it.
        return new float[] { r, g, b };
    }
}
