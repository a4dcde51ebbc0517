package dev.valvovik.hgfx;

/**
 * CPU–GPU synchronization fence.
 *
 * <p>A fence is signaled by the device after submitted work finishes execution.
 * The CPU can block on a fence to ensure previous work is complete.</p>
 */
public interface GfxFence extends RefCounted {
    /**
     * Block for up to {@code timeout} for the fence to be signaled.
     *
     * @param timeout wait duration
     * @return {@code true} if the fence was signaled within the timeout, {@code false} otherwise
     */
    boolean waitFor(long timeout);

    /** Non‑blocking check whether the fence has been signaled. */
    boolean isSignaled();

    /** Reset the fence to the unsignaled state for reuse. */
    void reset();
}
