package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;

import java.util.Arrays;

/**
 * RAM-backed buffer. {@link #upload} copies into the backing array so tests
 * can verify what the client wrote via {@link #contents()}.
 */
public final class NullBuffer extends NullResource implements GfxBuffer {
    private final GfxBufferInfo info;
    private byte[] storage;

    NullBuffer(NullDevice device, GfxBufferInfo info) {
        super(device);
        this.info = info;
        // Sizes above Integer.MAX_VALUE throw ArithmeticException here, since a Java array cannot
        // hold them; a zero size gives an empty array that accepts only empty uploads.
        this.storage = new byte[Math.toIntExact(info.sizeInBytes())];
    }

    @Override public long sizeInBytes() { return info.sizeInBytes(); }
    @Override public int usage() { return info.usage(); }

    @Override
    public void upload(long offset, byte[] data) {
        // An upload that ends exactly at capacity is allowed; any byte past it throws before
        // anything is copied, so storage is never partly written.
        if (offset < 0 || offset + data.length > storage.length) {
            throw new IndexOutOfBoundsException("Buffer upload out of bounds: offset="
                    + offset + " len=" + data.length + " capacity=" + storage.length);
        }
        System.arraycopy(data, 0, storage, Math.toIntExact(offset), data.length);
    }

    /** Test access: the bytes uploaded to this buffer so far. */
    public byte[] contents() {
        return Arrays.copyOf(storage, storage.length);
    }

    @Override
    void free() {
        // Calling upload or contents after the last release throws NullPointerException.
        storage = null;
    }
}
