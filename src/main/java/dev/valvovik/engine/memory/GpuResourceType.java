package dev.valvovik.engine.memory;

/** Categories for GPU memory accounting. */
public enum GpuResourceType {
    /**
     * Every non-BUFFER allocation is accounted as TEXTURE.
     */
    BUFFER,
    TEXTURE
}
