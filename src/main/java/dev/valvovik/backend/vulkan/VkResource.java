/*
 * Reference-counted base for device objects. The count starts at 1 and each acquire adds one. The
 * release that brings the count to zero untracks the object from its device and calls the
 * subclass's free(). forceFree does the same regardless of the count, and each object takes an id
 * from its device when constructed.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.RefCounted;

import java.util.concurrent.atomic.AtomicInteger;

abstract class VkResource implements RefCounted {

    private final VulkanDevice device;
    private final long id;
    private final AtomicInteger refs = new AtomicInteger(1);

    VkResource(VulkanDevice device) {
        this.device = device;
        this.id = device.nextId();
        device.track(this);
    }

    long id() {
        return id;
    }

    VulkanDevice device() {
        return device;
    }

    @Override
    public int refCount() {
        return refs.get();
    }

    @Override
    public VkResource acquire() {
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

    final void forceFree() {
        device.untrack(this);
        free();
    }

    abstract void free();
}
