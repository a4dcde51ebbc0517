package dev.valvovik.hgfx;

/**
 * Contract implemented by each rendering backend.
 */
public interface GfxBackend {
    /** Short identifier of the backend. */
    String name();

    /** Displayed human-readable version string. */
    String version();

    /** Whether the backend can run on the current device at all. */
    boolean isAvailable();

    /** Construct the renderer device. */
    GfxDevice createDevice();

    /** Numeric priority when multiple backends are available; higher wins. */
    default int priority() {
        // Backends that do not override this all tie at 0, so the pick among them is decided by
        // whatever order the caller checks them in.
        return 0;
    }
}
