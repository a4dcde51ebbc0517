/*
 * Creates a GL sampler object configured once from the sampler info and not changed afterwards;
 * the command buffer binds it to a texture unit alongside a texture. Wrap modes are set for the S
 * and T axes only. Filters, the maximum level of detail and the anisotropy value are copied
 * straight from the info.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL46C;

/** OpenGL sampler object. */
final class GLSampler extends GlResource implements GfxSampler {
    private final GfxSamplerInfo info;
    private int handle;

    GLSampler(OpenGLDevice device, GfxSamplerInfo info) {
        super(device);
        this.info = info;
        this.handle = GL33C.glGenSamplers();
        GL33C.glSamplerParameteri(handle, GL11C.GL_TEXTURE_WRAP_S, toWrap(info.addressModeU()));
        GL33C.glSamplerParameteri(handle, GL11C.GL_TEXTURE_WRAP_T, toWrap(info.addressModeV()));
        GL33C.glSamplerParameteri(handle, GL11C.GL_TEXTURE_MIN_FILTER, toMinFilter(info.minFilter()));
        GL33C.glSamplerParameteri(handle, GL11C.GL_TEXTURE_MAG_FILTER, toMagFilter(info.magFilter()));
        GL33C.glSamplerParameterf(handle, GL12C.GL_TEXTURE_MAX_LOD, info.maxLod());
        // Uses the anisotropy constant from core OpenGL 4.6, and the value is passed unchanged, so
        // 1.0 means no extra anisotropic filtering.
        GL33C.glSamplerParameterf(handle, GL46C.GL_TEXTURE_MAX_ANISOTROPY, info.anisotropy());
    }

    int handle() {
        return handle;
    }

    private static int toWrap(GfxSamplerInfo.GfxAddressMode mode) {
        return switch (mode) {
            case REPEAT -> GL11C.GL_REPEAT;
            case CLAMP_TO_EDGE -> GL12C.GL_CLAMP_TO_EDGE;
            case MIRRORED_REPEAT -> GL14C.GL_MIRRORED_REPEAT;
        };
    }

    private static int toMinFilter(GfxSamplerInfo.GfxFilter filter) {
        return switch (filter) {
            case NEAREST -> GL11C.GL_NEAREST;
            case LINEAR -> GL11C.GL_LINEAR;
            case LINEAR_MIPMAP_LINEAR -> GL30C.GL_LINEAR_MIPMAP_LINEAR;
        };
    }

    /**
     * Magnification never uses mipmaps, so the mipmapped filter falls back to its linear base:
     * LINEAR_MIPMAP_LINEAR becomes LINEAR.
     */
    private static int toMagFilter(GfxSamplerInfo.GfxFilter filter) {
        return switch (filter) {
            case NEAREST -> GL11C.GL_NEAREST;
            case LINEAR, LINEAR_MIPMAP_LINEAR -> GL11C.GL_LINEAR;
        };
    }

    @Override
    public GfxSamplerInfo info() {
        return info;
    }

    @Override
    void free() {
        // A zero handle marks the sampler as freed, so a second free does nothing.
        if (handle != 0) {
            GL33C.glDeleteSamplers(handle);
            handle = 0;
        }
    }
}
