package dev.valvovik.hgfx;

/**
 * Snapshot of backend features and limits.
 *
 * @param bindlessTextures     whether descriptor indexing / bindless textures are supported
 * @param persistentMappedBuffers whether persistently mapped buffers are supported
 * @param computeShaders       whether compute dispatches are available
 * @param storageBuffers       whether storage-class buffer bindings are available
 * @param multiDrawIndirect    whether GPU-driven indirect multi-draw is available
 * @param maxTextureArrayLayers maximum layers in a texture array
 * @param maxSamples           maximum MSAA sample count
 * @param maxPushConstantSize  maximum bytes for push constants / root constants
 */
public record GfxCapabilities(
        boolean bindlessTextures,
        boolean persistentMappedBuffers,
        boolean computeShaders,
        boolean storageBuffers,
        boolean multiDrawIndirect,
        int maxTextureArrayLayers,
        int maxSamples,
        int maxPushConstantSize
) {
    /** Conservative default set with every optional feature disabled. */
    public static GfxCapabilities minimal() {
        // The limits are 1 and 0 rather than 0 so that a single-layer, single-sample texture still
        // fits. Push constants get no bytes at all.
        return new GfxCapabilities(false, false, false, false, false, 1, 1, 0);
    }
}
