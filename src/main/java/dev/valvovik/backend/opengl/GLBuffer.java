/*
 * Wraps one OpenGL buffer object whose bind target is chosen once from the usage flags and kept
 * for its lifetime. The constructor allocates the full size up front with no contents. upload
 * later copies caller bytes into a range of it through a temporary direct buffer. Each GL call
 * binds the buffer to its target and unbinds to zero afterwards. The command buffer reads target
 * and handle to bind it for draws, and free deletes the object once.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxBufferUsage;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL43C;

/** OpenGL buffer wrapping VBO/IBO/UBO/SSBO depending on usage flags. */
final class GLBuffer extends GlResource implements GfxBuffer {
    private final GfxBufferInfo info;
    private final int target;
    private int handle;

    GLBuffer(OpenGLDevice device, GfxBufferInfo info) {
        super(device);
        this.info = info;
        this.target = selectTarget(info.usage());
        this.handle = GL15C.glGenBuffers();
        GL15C.glBindBuffer(target, this.handle);
        GL15C.glBufferData(target, info.sizeInBytes(), GL15C.GL_DYNAMIC_DRAW);
        GL15C.glBindBuffer(target, 0);
    }

    /**
     * Flags are checked in a fixed order and the first match wins: usage with both UNIFORM and
     * STORAGE set gets the uniform target, and usage with none of the three flags gets the vertex
     * array target.
     */
    private static int selectTarget(int usage) {
        if (GfxBufferUsage.isSet(usage, GfxBufferUsage.INDEX)) {
            return GL15C.GL_ELEMENT_ARRAY_BUFFER;
        }
        if (GfxBufferUsage.isSet(usage, GfxBufferUsage.UNIFORM)) {
            return GL31C.GL_UNIFORM_BUFFER;
        }
        if (GfxBufferUsage.isSet(usage, GfxBufferUsage.STORAGE)) {
            return GL43C.GL_SHADER_STORAGE_BUFFER;
        }
        return GL15C.GL_ARRAY_BUFFER;
    }

    int target() {
        return target;
    }

    int handle() {
        return handle;
    }

    @Override
    public long sizeInBytes() {
        return info.sizeInBytes();
    }

    @Override
    public int usage() {
        return info.usage();
    }

    @Override
    public void upload(long offset, byte[] data) {
        // Example: with capacity 256, offset 200 and 64 bytes ends at 264, which is past 256, so
        // it throws. Offset 192 with 64 bytes ends exactly at 256 and is accepted.
        if (offset < 0 || offset + data.length > info.sizeInBytes()) {
            throw new IndexOutOfBoundsException("Buffer upload out of bounds: offset=" + offset + " len=" + data.length + " capacity=" + info.sizeInBytes());
        }
        // GC-managed direct buffer; must not be freed explicitly
        ByteBuffer staging = BufferUtils.createByteBuffer(data.length);
        staging.put(data);
        staging.flip();
        GL15C.glBindBuffer(target, handle);
        GL15C.glBufferSubData(target, offset, staging);
        GL15C.glBindBuffer(target, 0);
    }

    @Override
    void free() {
        // A zero handle marks the buffer as freed, so a second free does nothing.
        if (handle != 0) {
            GL15C.glDeleteBuffers(handle);
            handle = 0;
        }
    }
}
