package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxFence;

final class NullFence extends NullResource implements GfxFence {
    /**
     * Volatile so that a signal set on the submitting thread is seen by a thread that waits.
     */
    private volatile boolean signaled;

    NullFence(NullDevice device) {
        super(device);
    }

    /** Called by the command queue on "submit" — the null backend completes instantly. */
    void signal() {
        signaled = true;
    }

    @Override
    public boolean waitFor(long timeoutNanos) {
        // Null submissions complete instantly.
        return signaled;
    }

    @Override
    public boolean isSignaled() {
        return signaled;
    }

    @Override
    public void reset() {
        signaled = false;
    }

    @Override
    void free() {
        // no backend resource to release
    }
}
