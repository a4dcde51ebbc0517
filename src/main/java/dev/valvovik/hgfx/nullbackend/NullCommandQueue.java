package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No-op command queue. Submitted command buffers are recorded in
 * {@link #submittedBuffers()} so tests can verify submission; fences are
 * signalled inline because null submission completes instantly.
 */
public final class NullCommandQueue implements GfxCommandQueue {

    private final NullDevice device;
    /**
     * A copy-on-write list lets submittedBuffers take a copy while another thread submits.
     */
    private final CopyOnWriteArrayList<NullCommandBuffer> submitted = new CopyOnWriteArrayList<>();

    NullCommandQueue(NullDevice device) {
        this.device = device;
    }

    @Override
    public NullCommandBuffer createCommandBuffer() {
        device.checkNotDestroyed();
        return new NullCommandBuffer(device);
    }

    @Override
    public void submit(GfxCommandBuffer[] buffers, GfxFence fence) {
        device.checkNotDestroyed();
        for (GfxCommandBuffer buffer : buffers) {
            // Only null-backend buffers can be submitted here; any other type throws
            // ClassCastException.
            NullCommandBuffer nullBuffer = (NullCommandBuffer) buffer;
            // The check runs for each buffer in turn, so buffers before an unended one are already
            // recorded when the exception is thrown.
            if (!nullBuffer.isEnded()) {
                throw new IllegalStateException("Cannot submit a command buffer that has not been ended");
            }
            submitted.add(nullBuffer);
        }
        // The fence is signalled only after every buffer is accepted; a null or foreign fence is
        // ignored.
        if (fence instanceof NullFence nullFence) {
            nullFence.signal();
        }
    }

    /** Present is a no-op under the null backend. */
    @Override
    public void present(GfxSwapchain swapchain) {
        device.checkNotDestroyed();
    }

    @Override
    public void present(GfxTexture source, int width, int height) {
        device.checkNotDestroyed();
    }

    @Override
    public void waitIdle() {
        device.checkNotDestroyed();
    }

    /** Test access: every command buffer submitted so far, in order. */
    public List<NullCommandBuffer> submittedBuffers() {
        // The copy returned is detached, so clearHistory does not empty lists that tests already
        // hold.
        return new ArrayList<>(submitted);
    }

    /** Drops the submission history. */
    void clearHistory() {
        submitted.clear();
    }
}
