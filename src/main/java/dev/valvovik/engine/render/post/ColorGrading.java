package dev.valvovik.engine.render.post;

/**
 * Color grading parameters that adjust the final image appearance.
 * Values: 1.0 = neutral for exposure/saturation/tint.
 */
public record ColorGrading(float exposure, float gamma, float saturation,
                           float tintR, float tintG, float tintB) {

    /**
     * Exposure, saturation and tint of 1 change nothing; gamma 2.2 is the neutral gamma value
     * here.
     */
    public static final ColorGrading NEUTRAL = new ColorGrading(1.0f, 2.2f, 1.0f,
            1.0f, 1.0f, 1.0f);

    public ColorGrading {
        // Exposure and gamma must be positive; saturation zero is allowed, while tint values are
        // not checked.
        if (exposure <= 0 || gamma <= 0 || saturation < 0)
            throw new IllegalArgumentException("Invalid color grading parameters");
    }
}
