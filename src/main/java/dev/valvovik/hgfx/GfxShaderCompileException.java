/*
 * Exception for a failed shader compile, whose message names the stage before the compiler's error
 * text.
 */
package dev.valvovik.hgfx;

/** Thrown when shader compilation fails. */
public class GfxShaderCompileException extends GfxException {
    private static final long serialVersionUID = 1L;
    public GfxShaderCompileException(String message, String sourcePreview, GfxShaderStage stage) {
        // The stage prints its enum constant name, not glslKeyword(), e.g. "Shader compile failed
        // for VERTEX: msg".
        super("Shader compile failed for " + stage + ": " + message);
    }
}
