package dev.valvovik.hgfx.nullbackend;

import dev.valvovik.hgfx.RefCounted;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for all null-backend resources. Provides identity for leak tracking
 * and reference counting.
 */
abstract class NullResource implements RefCounted {
    private final NullDevice device;
    private final long id;
    /**
     * A new resource starts with one reference, owned by its creator; a single release frees it.
     */
    private final AtomicInteger refs = new AtomicInteger(1);

    NullResource(NullDevice device) {
        this.device = device;
        this.id = device.nextId();
        device.track(this);
    }

    long id() { return id; }

    NullDevice device() { return device; }

    @Override public int refCount() { return refs.get(); }

    @Override
    public NullResource acquire() {
        refs.incrementAndGet();
        return this;
    }

    @Override
    public void release() {
        // Only the release that brings the count to exactly zero frees the resource; further
        // releases drive it below zero without freeing it again.
        if (refs.decrementAndGet() == 0) {
            device.untrack(this);
            free();
        }
    }

    /** Called when the resource is released for the last time or force-freed. */
    abstract void free();

    /** Called at device destruction for resources the client failed to release. */
    final void forceFree() {
        // If a resource was already freed by release, it is freed a second time here.
        device.untrack(this);
        free();
    }
}
