/*
 * Defers GPU buffer writes and texture mip uploads: callers queue jobs from any thread through
 * uploadBuffer and uploadTexture, and flush later runs them in queue order against their targets.
 * Every access to the queue and the closed flag happens under the queue's monitor, but the uploads
 * themselves run outside it, so slow uploads never block producers. Once close has run, pending
 * jobs are dropped and any further enqueue throws.
 */
package dev.valvovik.engine.upload;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxTexture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Tiny upload scheduler. It remembers buffer writes and texture mip uploads,
 * then flushes them through a single explicit method.
 */
public final class UploadScheduler implements AutoCloseable {
    public sealed interface Job permits BufferUpload, TextureUpload {}
    /**
     * The byte arrays are held by reference until flush, so changes a caller makes to them before
     * then reach the upload.
     */
    public record BufferUpload(GfxBuffer target, long offset, byte[] data) implements Job {}
    public record TextureUpload(GfxTexture target, int mipLevel, byte[] pixels) implements Job {}

    private final Deque<Job> queue = new ArrayDeque<>();
    private boolean closed;

    public void uploadBuffer(GfxBuffer target, long offset, byte[] data) {
        enqueue(new BufferUpload(target, offset, data));
    }

    public void uploadTexture(GfxTexture target, int mipLevel, byte[] pixels) {
        enqueue(new TextureUpload(target, mipLevel, pixels));
    }

    private void enqueue(Job job) {
        synchronized (queue) {
            if (closed) throw new IllegalStateException("UploadScheduler has been closed");
            queue.addLast(job);
        }
    }

    public int flush() {
        List<Job> batch;
        synchronized (queue) {
            // The snapshot and clear happen in one locked step, so each job runs at most once, and
            // jobs queued while this batch executes wait for the next flush. If an upload throws,
            // the rest of the snapshot is lost because the queue no longer holds it.
            batch = new ArrayList<>(queue);
            queue.clear();
        }

        for (Job job : batch) {
            if (job instanceof BufferUpload bufferUpload) {
                bufferUpload.target().upload(bufferUpload.offset(), bufferUpload.data());
            } else if (job instanceof TextureUpload textureUpload) {
                textureUpload.target().upload(textureUpload.mipLevel(), textureUpload.pixels());
            } else {
                throw new IllegalStateException("Unknown upload job: " + job.getClass());
            }
        }
        return batch.size();
    }

    public int pendingCount() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    @Override
    public void close() {
        synchronized (queue) {
            closed = true;
            queue.clear();
        }
    }
}
