package dev.valvovik.hgfx;

/**
 * GPU pipeline stage a shader module targets.
 */
public enum GfxShaderStage {
    /** Vertex transformation stage. */
    VERTEX,
    /** Fragment/pixel output stage. */
    FRAGMENT,
    /** Compute dispatch stage. */
    COMPUTE;

    /** Lowercase name of the stage. */
    public String glslKeyword() {
        // These strings are the lowercase forms of the constant names. Changing them changes
        // whatever keys or text depend on them.
        return switch (this) {
            case VERTEX -> "vertex";
            case FRAGMENT -> "fragment";
            case COMPUTE -> "compute";
        };
    }
}
