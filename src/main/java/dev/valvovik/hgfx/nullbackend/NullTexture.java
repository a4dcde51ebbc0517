/*
 * Models a texture in memory. Only textures created with the STREAMED usage bit get byte storage,
 * one array per mip level sized from that level's dimensions. upload() copies a full level into
 * that storage, and contents(int) returns a copy of it. Textures without the bit have no storage,
 * so they reject uploads and have nothing to read back.
 */
package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;

import java.util.Arrays;

/**
 * RAM-backed texture. Streamed textures keep a backing array per mip level
 * so {@link #upload} can be verified via {@link #contents(int)}.
 */
public final class NullTexture extends NullResource implements GfxTexture {
    private final GfxTextureInfo info;
    private byte[][] mipStorage;

    NullTexture(NullDevice device, GfxTextureInfo info) {
        super(device);
        this.info = info;
        // Without STREAMED, mipStorage stays null; upload() checks for this, and contents(int)
        // must only be called on streamed textures.
        if (GfxTextureUsage.isSet(info.usage(), GfxTextureUsage.STREAMED)) {
            this.mipStorage = new byte[info.mipLevels()][];
            for (int level = 0; level < info.mipLevels(); level++) {
                mipStorage[level] = new byte[levelByteSize(level)];
            }
        }
    }

    @Override public int width() { return info.width(); }
    @Override public int height() { return info.height(); }
    @Override public GfxFormat format() { return info.format(); }
    @Override public int usage() { return info.usage(); }
    @Override public int mipLevels() { return info.mipLevels(); }

    @Override
    public void upload(int mipLevel, byte[] pixels) {
        if (mipStorage == null) {
            throw new IllegalArgumentException("Texture is not streamed and cannot accept uploads");
        }
        if (mipLevel < 0 || mipLevel >= mipStorage.length) {
            throw new IllegalArgumentException("Invalid mip level " + mipLevel);
        }
        // An upload must replace the whole level; partial or oversized arrays are rejected, so the
        // level size must match what levelByteSize computed.
        if (pixels.length != mipStorage[mipLevel].length) {
            throw new IllegalArgumentException("Upload size " + pixels.length
                    + " does not match mip " + mipLevel + " size " + mipStorage[mipLevel].length);
        }
        System.arraycopy(pixels, 0, mipStorage[mipLevel], 0, pixels.length);
    }

    private int levelByteSize(int level) {
        // Each level halves the size and never goes below 1; for example, a 256x64 texture at
        // level 7 gives 2x1, and with 4 bytes per pixel that level is 8 bytes.
        int w = Math.max(1, info.width() >> level);
        int h = Math.max(1, info.height() >> level);
        return w * h * info.format().bytesPerPixel();
    }

    /** Test access: the bytes uploaded to a mip level so far. */
    public byte[] contents(int mipLevel) {
        return Arrays.copyOf(mipStorage[mipLevel], mipStorage[mipLevel].length);
    }

    @Override
    void free() {
        mipStorage = null;
    }
}
