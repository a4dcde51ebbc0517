package dev.valvovik.hgfx;

/**
 * A single vertex attribute fetch descriptor.
 *
 * @param location  shader location index matching the vertex input declaration
 * @param offset    byte offset within a vertex
 * @param format    component format
 */
public record GfxVertexAttribute(
        int location,
        int offset,
        GfxFormat format
) {
    public GfxVertexAttribute {
        // Only negative values are rejected; duplicate locations across a layout are not detected.
        if (location < 0) {
            throw new IllegalArgumentException("Attribute location must be >= 0");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("Attribute offset must be >= 0");
        }
    }
}
