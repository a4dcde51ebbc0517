/*
 * Wraps one 2D GL texture with immutable storage whose size, format and mip count are fixed at
 * construction, tracked by the device through GlResource. The constructor and upload each bind the
 * texture on GL_TEXTURE_2D, work on it and unbind it, so both need a current GL context. Only
 * textures created with the STREAMED usage bit accept uploads, one mip level at a time, and free
 * deletes the GL name.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL42C;

final class GLTexture extends GlResource implements GfxTexture {

    private final GfxTextureInfo info;
    private int handle;
    private boolean immutable;

    GLTexture(OpenGLDevice device, GfxTextureInfo info) {
        super(device);
        this.info = info;
        this.handle = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, handle);
        int internalFormat = GlFormat.toInternal(info.format());
        // Allocates every mip level at once; mipLevels must be at least 1, since glTexStorage2D
        // rejects zero levels.
        GL42C.glTexStorage2D(GL11C.GL_TEXTURE_2D, info.mipLevels(), internalFormat, info.width(), info.height());
        this.immutable = true;
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, info.mipLevels() - 1);
        // Nearest filtering for both minify and magnify means sampling reads only the base level,
        // and edge clamping stops edge texels from wrapping to the opposite side.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
    }

    int textureTarget() { return GL11C.GL_TEXTURE_2D; }
    int handle() { return handle; }

    @Override public int width() { return info.width(); }
    @Override public int height() { return info.height(); }
    @Override public GfxFormat format() { return info.format(); }
    @Override public int usage() { return info.usage(); }
    @Override public int mipLevels() { return info.mipLevels(); }

    @Override
    public void upload(int mipLevel, byte[] pixels) {
        if (!GfxTextureUsage.isSet(info.usage(), GfxTextureUsage.STREAMED)) {
            throw new IllegalArgumentException("Texture is not streamed and cannot accept uploads");
        }
        // Each mip halves the size, floored at 1: a 256x128 texture at mip 3 is 32x16, and a side
        // of 4 at mip 3 becomes 1 rather than 0. With 4 bytes per pixel that mip needs 32*16*4 =
        // 2048 bytes.
        int w = Math.max(1, info.width() >> mipLevel);
        int h = Math.max(1, info.height() >> mipLevel);
        int expected = w * h * info.format().bytesPerPixel();
        if (pixels.length != expected) {
            throw new IllegalArgumentException(
                    "Upload size " + pixels.length + " does not match mip " + mipLevel + " size " + expected);
        }
        int external = GlFormat.toExternal(info.format());
        int type = GlFormat.toType(info.format());
        // LWJGL hands GL only direct buffers, so the array is copied into one, and flip sets the
        // limit so GL reads exactly pixels.length bytes.
        ByteBuffer buffer = BufferUtils.createByteBuffer(pixels.length);
        buffer.put(pixels);
        buffer.flip();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, handle);
        // Rows are read tightly packed, not padded to GL's default 4-byte alignment.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
        GL12C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, mipLevel, 0, 0, w, h, external, type, buffer);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
    }

    @Override
    void free() {
        if (handle != 0) {
            GL11C.glDeleteTextures(handle);
            handle = 0;
        }
    }

    @Override
    public String toString() {
        return "GLTexture(" + info.width() + "x" + info.height() + " " + info.format() + ")";
    }
}
