/*
 * Base for GL objects owned by an OpenGLDevice: construction takes a device id and registers the
 * object, the reference count starts at 1, and the GL object is freed when release brings the
 * count to zero.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.RefCounted;

import java.util.concurrent.atomic.AtomicInteger;

abstract class GlResource implements RefCounted {

    private final OpenGLDevice device;
    private final long id;
    private final AtomicInteger refs = new AtomicInteger(1);

    GlResource(OpenGLDevice device) {
        this.device = device;
        this.id = device.nextId();
        device.track(this);
    }

    long id() { return id; }

    OpenGLDevice device() { return device; }

    @Override
    public int refCount() { return refs.get(); }

    @Override
    public GlResource acquire() {
        refs.incrementAndGet();
        return this;
    }

    @Override
    public void release() {
        if (refs.decrementAndGet() == 0) {
            device.untrack(this);
            free();
        }
    }

    /**
     * Frees regardless of the count, for device teardown.
     */
    final void forceFree() {
        device.untrack(this);
        free();
    }

    abstract void free();
}
