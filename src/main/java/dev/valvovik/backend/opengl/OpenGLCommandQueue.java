/*
 * Runs recorded command buffers immediately on the calling thread and presents by drawing into the
 * default framebuffer. Submitted buffers are reset and pushed onto a free pool, which
 * createCommandBuffer pops before allocating a new buffer. The pool is an unsynchronized
 * ArrayDeque shared by these two methods, so they belong on one thread.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxTexture;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;

final class OpenGLCommandQueue implements GfxCommandQueue {

    private final OpenGLDevice device;
    private final Deque<GLCommandBuffer> freePool = new ArrayDeque<>();
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    OpenGLCommandQueue(OpenGLDevice device) {
        this.device = device;
    }

    @Override
    public void submit(GfxCommandBuffer[] buffers, GfxFence fence) {
        device.checkNotDestroyed();
        for (GfxCommandBuffer buffer : buffers) {
            GLCommandBuffer glBuffer = (GLCommandBuffer) buffer;
            // Buffers are handled in array order, so an unended buffer throws only after earlier
            // ones in the array have already run and gone back to the pool.
            if (!glBuffer.isEnded()) {
                throw new IllegalStateException("Cannot submit a command buffer that has not been ended");
            }
            glBuffer.execute();
            glBuffer.reset();
            freePool.push(glBuffer);
        }
        // The fence is signalled after every buffer has run; a fence that is not a GLFence is
        // ignored.
        if (fence instanceof GLFence glFence) {
            glFence.signalOnSubmit();
        }
    }

    @Override
    public void present(GfxSwapchain swapchain) {
        device.checkNotDestroyed();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void present(GfxTexture source, int width, int height) {
        device.checkNotDestroyed();
        GLTexture glTexture = (GLTexture) source;
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        GL11C.glBindTexture(glTexture.textureTarget(), glTexture.handle());
        // Targeting framebuffer 0 sends the blit to the window; drawToWindow sets the same
        // viewport again.
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
        GL30C.glViewport(0, 0, width, height);
        device.blit().drawToWindow(glTexture.textureTarget(), glTexture.handle(), width, height);
        GL11C.glBindTexture(glTexture.textureTarget(), 0);
    }

    @Override
    public void waitIdle() {
        device.checkNotDestroyed();
        GL32C.glFinish();
    }

    @Override
    public GLCommandBuffer createCommandBuffer() {
        device.checkNotDestroyed();
        GLCommandBuffer buffer = freePool.poll();
        return buffer != null ? buffer : new GLCommandBuffer(device);
    }

    @Override
    public String toString() {
        return "OpenGLCommandQueue(freePool=" + freePool.size() + ")";
    }
}
