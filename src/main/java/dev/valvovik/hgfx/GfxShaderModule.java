package dev.valvovik.hgfx;

import java.util.List;

/**
 * A compiled shader module ready for pipeline creation.
 *
 * <p>The module retains reflection metadata about its vertex inputs.</p>
 */
public interface GfxShaderModule extends RefCounted {
    /** Stage this module targets. */
    GfxShaderStage stage();

    /** The source text that was compiled. */
    String source();

    /** Reflection: vertex attribute bindings expected by the shader. */
    List<GfxVertexAttribute> reflectedInputs();
}
