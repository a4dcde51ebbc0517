/*
 * Wraps a GL sync object that marks how far the GL command stream had got at submit time.
 * signalOnSubmit replaces any previous sync with a new one. waitFor and isSignaled query it and
 * cache a positive answer in signaled, which then returns early on later calls until reset or the
 * next submit. With no sync object, both queries return false.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxFence;

import org.lwjgl.opengl.GL32C;

/** OpenGL sync fence wrapping GLsync. */
final class GLFence extends GlResource implements GfxFence {
    private long handle;
    private boolean signaled;

    GLFence(OpenGLDevice device) {
        super(device);
    }

    void signalOnSubmit() {
        if (handle != 0L) {
            GL32C.glDeleteSync(handle);
        }
        handle = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        signaled = false;
    }

    @Override
    public boolean waitFor(long timeoutNanos) {
        if (signaled) return true;
        if (handle == 0L) return false;
        // The flush flag makes sure the fence command is sent to the GPU, so a wait on a fresh
        // fence can complete; the timeout is in nanoseconds.
        int result = GL32C.glClientWaitSync(handle, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, timeoutNanos);
        if (result == GL32C.GL_WAIT_FAILED) {
            throw new IllegalStateException("glClientWaitSync failed");
        }
        signaled = result == GL32C.GL_ALREADY_SIGNALED || result == GL32C.GL_CONDITION_SATISFIED;
        return signaled;
    }

    @Override
    public boolean isSignaled() {
        if (signaled) return true;
        if (handle == 0L) return false;
        int[] value = new int[1];
        int[] length = new int[1];
        GL32C.glGetSynciv(handle, GL32C.GL_SYNC_STATUS, length, value);
        signaled = value[0] == GL32C.GL_SIGNALED;
        return signaled;
    }

    @Override
    public void reset() {
        // Drops the sync object too, so the fence reads unsignaled until the next submit.
        free();
        signaled = false;
    }

    @Override
    void free() {
        if (handle != 0L) {
            GL32C.glDeleteSync(handle);
            handle = 0L;
        }
    }
}
