package dev.valvovik.hgfx;

/**
 * All static parameters needed to create a {@link GfxBuffer}.
 *
 * @param sizeInBytes total allocation size
 * @param usage       bitmask constructed by OR-ing {@link GfxBufferUsage} entries
 */
public record GfxBufferInfo(long sizeInBytes, int usage) {
    public GfxBufferInfo {
        // Zero is rejected along with negatives, so an empty allocation can never be described.
        if (sizeInBytes <= 0) {
            throw new IllegalArgumentException("Buffer size must be positive, got " + sizeInBytes);
        }
        // At least one GfxBufferUsage bit must be set; the bits themselves are not checked against
        // the defined flags.
        if (usage == 0) {
            throw new IllegalArgumentException("Buffer usage flags must not be empty");
        }
    }

    /** Returns true if the buffer is flagged {@link GfxBufferUsage#DYNAMIC}. */
    public boolean isDynamic() {
        return GfxBufferUsage.isSet(usage, GfxBufferUsage.DYNAMIC);
    }
}
