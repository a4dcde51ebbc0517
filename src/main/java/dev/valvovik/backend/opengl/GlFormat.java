/*
 * Translates each GfxFormat into the GL enums used to allocate it, to describe pixel data handed
 * to glTexSubImage2D, to choose a framebuffer attachment point and to set a vertex attribute's
 * format. The three switch expressions cover every constant with no default, so adding a format
 * stops compilation until each one is updated.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxException;
import dev.valvovik.hgfx.GfxFormat;

import org.lwjgl.opengl.GL43C;

final class GlFormat {

    private GlFormat() {}

    static int toInternal(GfxFormat format) {
        return switch (format) {
            case R8_UNORM -> GL43C.GL_R8;
            case RG8_UNORM -> GL43C.GL_RG8;
            case RGBA8_UNORM -> GL43C.GL_RGBA8;
            case RGBA8_SRGB -> GL43C.GL_SRGB8_ALPHA8;
            case RGBA16_FLOAT -> GL43C.GL_RGBA16F;
            case RGBA32_FLOAT -> GL43C.GL_RGBA32F;
            case RG32_FLOAT -> GL43C.GL_RG32F;
            case RGB32_FLOAT -> GL43C.GL_RGB32F;
            case DEPTH24_STENCIL8 -> GL43C.GL_DEPTH24_STENCIL8;
            case DEPTH32_FLOAT -> GL43C.GL_DEPTH_COMPONENT32F;
        };
    }

    static int toExternal(GfxFormat format) {
        return switch (format) {
            case R8_UNORM -> GL43C.GL_RED;
            case RG8_UNORM, RG32_FLOAT -> GL43C.GL_RG;
            case RGB32_FLOAT -> GL43C.GL_RGB;
            case RGBA8_UNORM, RGBA8_SRGB, RGBA16_FLOAT, RGBA32_FLOAT -> GL43C.GL_RGBA;
            case DEPTH24_STENCIL8 -> GL43C.GL_DEPTH_STENCIL;
            case DEPTH32_FLOAT -> GL43C.GL_DEPTH_COMPONENT;
        };
    }

    /**
     * Paired with toExternal, this describes client pixel data: RGBA16_FLOAT uploads are four half
     * floats (8 bytes a pixel), and DEPTH24_STENCIL8 is one packed 32-bit value with depth in the
     * high 24 bits and stencil in the low 8.
     */
    static int toType(GfxFormat format) {
        return switch (format) {
            case R8_UNORM, RG8_UNORM, RGBA8_UNORM, RGBA8_SRGB -> GL43C.GL_UNSIGNED_BYTE;
            case RGBA16_FLOAT -> GL43C.GL_HALF_FLOAT;
            case RGBA32_FLOAT, RG32_FLOAT, RGB32_FLOAT, DEPTH32_FLOAT -> GL43C.GL_FLOAT;
            case DEPTH24_STENCIL8 -> GL43C.GL_UNSIGNED_INT_24_8;
        };
    }

    static int toAttachment(GfxFormat format) {
        if (format.hasDepth()) {
            return format.hasStencil() ? GL43C.GL_DEPTH_STENCIL_ATTACHMENT : GL43C.GL_DEPTH_ATTACHMENT;
        }
        // Every format without depth maps to the first color attachment point.
        return GL43C.GL_COLOR_ATTACHMENT0;
    }

    static void vertexAttribFormat(int index, GfxFormat format, int size, boolean normalized) {
        switch (format) {
            // The relative offset passed is always 0, and the 8-bit UNORM formats are normalized,
            // so a byte of 255 reads as 1.0; any format without a case throws GfxException.
            case R8_UNORM -> GL43C.glVertexAttribFormat(index, 1, GL43C.GL_UNSIGNED_BYTE, true, 0);
            case RG8_UNORM -> GL43C.glVertexAttribFormat(index, 2, GL43C.GL_UNSIGNED_BYTE, true, 0);
            case RGBA8_UNORM -> GL43C.glVertexAttribFormat(index, 4, GL43C.GL_UNSIGNED_BYTE, true, 0);
            case RGBA16_FLOAT -> GL43C.glVertexAttribFormat(index, 4, GL43C.GL_HALF_FLOAT, false, 0);
            case RGBA32_FLOAT -> GL43C.glVertexAttribFormat(index, 4, GL43C.GL_FLOAT, false, 0);
            default -> throw new GfxException("Unsupported vertex attribute format: " + format);
        }
    }
}
