package dev.valvovik.engine.render.batch;

/**
 * A single indirect-draw entry, matching {@code vkCmdDrawIndexedIndirect}'s
 * 20-byte packed layout.
 */
public record DrawCommand(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {

    /** Byte size of one packed command. */
    public static final int BYTES = 5 * Integer.BYTES;

    /** Convenience for the common single-instance case. */
    public static DrawCommand single(int indexCount, int firstIndex, int baseVertex) {
        // A single instance at base instance 0.
        return new DrawCommand(indexCount, 1, firstIndex, baseVertex, 0);
    }
}
