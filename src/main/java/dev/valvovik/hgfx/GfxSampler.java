package dev.valvovik.hgfx;

/**
 * Texture sampling configuration (filtering + address mode).
 *
 * <p>Samplers are separate from texture memory so the same image can be
 * sampled with different settings.</p>
 */
public interface GfxSampler extends RefCounted {
    /** The full sampler parameter set. */
    GfxSamplerInfo info();
}
