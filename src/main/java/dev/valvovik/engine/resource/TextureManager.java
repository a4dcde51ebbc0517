/*
 * Creates textures on the device and charges an estimated byte size to the shared
 * GpuMemoryManager, keeping each texture's Allocation in a map until it is released.
 * releaseTexture and close both release the texture and free its Allocation. After close, create,
 * upload and releaseTexture throw IllegalStateException.
 */
package dev.valvovik.engine.resource;

import dev.valvovik.engine.memory.GpuMemoryManager;
import dev.valvovik.engine.memory.GpuResourceType;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;

import java.util.HashMap;
import java.util.Map;

/** Lifetime + memory accounting for textures created through GfxDevice. */
public final class TextureManager implements AutoCloseable {

    private final GfxDevice device;
    private final GpuMemoryManager memory;
    private final Map<GfxTexture, GpuMemoryManager.Allocation> live = new HashMap<>();
    private boolean closed;

    public TextureManager(GfxDevice device, GpuMemoryManager memory) {
        this.device = device;
        this.memory = memory;
    }

    public GfxTexture create(GfxTextureInfo info) {
        checkOpen();
        GfxTexture texture = device.createTexture(info);
        // The cast to long comes before any multiply, so large sizes cannot overflow int. For
        // example, a 1024 by 1024 texture in a 4-byte-per-pixel format with 1 mip level is charged
        // 1024 * 1024 * 4 * 1 = 4,194,304 bytes.
        long bytes = (long) info.width() * info.height() * info.format().bytesPerPixel() * info.mipLevels();
        GpuMemoryManager.Allocation allocation = memory.allocate(GpuResourceType.TEXTURE, bytes);
        // The texture handle is the map key, so releaseTexture must be passed the same handle
        // returned here.
        live.put(texture, allocation);
        return texture;
    }

    public void upload(GfxTexture texture, int mipLevel, byte[] pixels) {
        checkOpen();
        texture.upload(mipLevel, pixels);
    }

    public void releaseTexture(GfxTexture texture) {
        checkOpen();
        GpuMemoryManager.Allocation allocation = live.remove(texture);
        if (allocation == null) {
            throw new IllegalArgumentException("Texture was not created by this TextureManager");
        }
        texture.release();
        // The manager no longer tracks the texture, so its budget is returned whatever references remain.
        memory.free(allocation);
    }

    public int liveCount() { return live.size(); }
    public GpuMemoryManager memory() { return memory; }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Textures still live at close are freed and released here, so callers need not release
        // each one first.
        for (Map.Entry<GfxTexture, GpuMemoryManager.Allocation> entry : live.entrySet()) {
            memory.free(entry.getValue());
            entry.getKey().release();
        }
        live.clear();
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("TextureManager has been closed");
    }
}
