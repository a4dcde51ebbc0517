package dev.valvovik.hgfx;

/**
 * How vertices are connected during primitive assembly.
 */
public enum GfxPrimitiveTopology {
    /** A point per vertex. */
    POINT_LIST,
    /** Two vertices per line segment. */
    LINE_LIST,
    /** Connected line segments, each sharing a vertex with the previous one. */
    LINE_STRIP,
    /** Three vertices per triangle. */
    TRIANGLE_LIST,
    /** Connected triangles, each sharing two vertices with the previous one. */
    TRIANGLE_STRIP
}
