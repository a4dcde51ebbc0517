package dev.valvovik.hgfx;

/**
 * Reference-counted resource handle.
 */
public interface RefCounted {
    /** Current number of live references. */
    int refCount();

    /**
     * Acquires another reference to this resource.
     */
    RefCounted acquire();

    /**
     * Releases one reference to this resource.
     */
    void release();
}
