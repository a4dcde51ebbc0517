package dev.valvovik.hgfx;

/**
 * GPU buffer handle.
 *
 * <p>Buffers store vertex data, indices, uniforms and other GPU-side data.</p>
 */
public interface GfxBuffer extends RefCounted {
    /** Raw byte size of the allocation. */
    long sizeInBytes();

    /** Flags describing how the buffer may be used. */
    int usage();

    /**
     * Upload data to the buffer starting at the specified byte offset.
     *
     * @param offset byte offset into the buffer
     * @param data   source bytes
     */
    void upload(long offset, byte[] data);
}
