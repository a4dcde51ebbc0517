package dev.valvovik.hgfx;

/**
 * Usage flags for {@link GfxBuffer} allocation.
 */
public enum GfxBufferUsage {
    /** Buffer will be bound as a vertex buffer. */
    VERTEX(1 << 0),
    /** Buffer will be bound as an index buffer. */
    INDEX(1 << 1),
    /** Buffer will be bound as a uniform/constant buffer. */
    UNIFORM(1 << 2),
    /** Buffer will be bound as a storage / compute buffer. */
    STORAGE(1 << 3),
    /** Buffer content will be rewritten frequently. */
    DYNAMIC(1 << 4),
    /** Buffer will be used for indirect draw/dispatch arguments. */
    DRAW_INDIRECT(1 << 5),
    /** Buffer can be used as a copy destination. */
    COPY_DST(1 << 6),
    /** Buffer can be used as a copy source. */
    COPY_SRC(1 << 7);

    /**
     * Each constant holds a distinct single bit, so flags combine with OR without clashing, e.g.
     * VERTEX | DYNAMIC = 1 | 16 = 17.
     */
    private final int bit;

    GfxBufferUsage(int bit) {
        this.bit = bit;
    }

    /** Bitmask representation of this usage flag. */
    public int bit() {
        return bit;
    }

    /** Convenience mask test over an or-ed usage bitmask. */
    public static boolean isSet(int mask, GfxBufferUsage usage) {
        // Any nonzero overlap counts, so isSet(17, DYNAMIC) is true, and a mask of 0 matches
        // nothing.
        return (mask & usage.bit) != 0;
    }
}
