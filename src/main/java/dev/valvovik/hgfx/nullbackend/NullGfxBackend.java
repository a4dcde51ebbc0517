package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.GfxBackend;
import dev.valvovik.hgfx.GfxDevice;

/**
 * Headless, always-available backend. Performs no GPU work and retains all
 * resource state in memory so that commands recorded by renderers can be
 * asserted on in tests.
 */
public final class NullGfxBackend implements GfxBackend {

    public static final String NAME = "null";

    @Override public String name() { return NAME; }

    @Override public String version() { return "0.1.0"; }

    /** The null backend is always available. */
    @Override public boolean isAvailable() { return true; }

    @Override
    public GfxDevice createDevice() {
        return new NullDevice(this);
    }

    /**
     * A negative priority ranks this backend below real ones that report higher values.
     */
    @Override public int priority() { return -100; }

    @Override public String toString() { return "NullGfxBackend"; }
}
