/*
 * Checks that TaskGraph runs submitted tasks on a thread pool and starts each dependent task only
 * after all of its dependencies complete. A failed dependency completes its dependents
 * exceptionally without running them, and awaitAll reports the first failure wrapped in an
 * IllegalStateException. Named batches chain tasks by name and reject names they do not know.
 * close shuts down only a pool the graph created itself, not an executor passed in. Latches with
 * timeouts hold tasks back so that ordering can be observed without relying on sleeps.
 */
package dev.valvovik.engine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class TaskGraphTest {
    @Test
    void dependentsWaitForEveryDependency() throws Exception {
        // Two worker threads let b and c run at the same time once a finishes.
        try (TaskGraph graph = new TaskGraph(2)) {
            CountDownLatch gate = new CountDownLatch(1);
            List<String> log = new CopyOnWriteArrayList<>();
            CompletableFuture<Void> a = graph.submit(() -> {
                // a blocks on the latch, so nothing that depends on it can start until the test
                // releases it.
                await(gate);
                log.add("a");
            });
            CompletableFuture<Void> b = graph.submitAfter(List.of(a), () -> log.add("b"));
            CompletableFuture<Void> c = graph.submitAfter(List.of(a), () -> log.add("c"));
            CompletableFuture<Void> d = graph.submitAfter(List.of(b, c), () -> log.add("d"));
            // b must still be waiting 100 ms later because a has not finished.
            assertThrows(TimeoutException.class, () -> b.get(100, TimeUnit.MILLISECONDS));
            gate.countDown();
            graph.awaitAll(List.of(d));
            // b and c may finish in either order, so only the first and last log entries are
            // fixed.
            assertEquals(4, log.size());
            assertEquals("a", log.get(0));
            assertEquals("d", log.get(3));
        }
    }

    @Test
    void failedDependencySkipsDependentAndAwaitAllReportsIt() {
        try (TaskGraph graph = new TaskGraph(2)) {
            RuntimeException boom = new RuntimeException("boom");
            AtomicBoolean ran = new AtomicBoolean();
            // The cast picks the Runnable overload: a lambda whose body only throws fits both void
            // and value-returning interfaces.
            CompletableFuture<Void> a = graph.submit((Runnable) () -> {
                throw boom;
            });
            CompletableFuture<Void> b = graph.submitAfter(List.of(a), () -> ran.set(true));
            // awaitAll wraps the failure, and its cause is the exact exception the task threw.
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> graph.awaitAll(List.of(b)));
            assertSame(boom, e.getCause());
            assertTrue(b.isCompletedExceptionally());
            // b completed exceptionally without its body ever running.
            assertFalse(ran.get());
        }
    }

    @Test
    void batchChainsNamedTasksAndRejectsUnknownNames() throws Exception {
        try (TaskGraph graph = new TaskGraph(2)) {
            CountDownLatch gate = new CountDownLatch(1);
            List<String> log = new CopyOnWriteArrayList<>();
            // Tasks in a batch are keyed by name, and addAfter names the tasks it depends on.
            TaskGraph.BatchBuilder<String> batch = graph.<String>batch()
                    .add("mesh", () -> {
                        await(gate);
                        log.add("mesh");
                        return "mesh";
                    })
                    .addAfter("upload", List.of("mesh"), () -> {
                        log.add("upload");
                        return "upload";
                    });
            assertThrows(TimeoutException.class, () -> batch.future("upload").get(100, TimeUnit.MILLISECONDS));
            gate.countDown();
            assertEquals("upload", batch.future("upload").get(5, TimeUnit.SECONDS));
            assertEquals(List.of("mesh", "upload"), log);
            // A dependency name not yet added is rejected, and so is asking for the future of an
            // unknown name.
            assertThrows(IllegalArgumentException.class, () -> batch.addAfter("x", List.of("missing"), () -> "x"));
            assertThrows(IllegalArgumentException.class, () -> batch.future("missing"));
        }
    }

    @Test
    void closeShutsDownOnlyAnOwnedPool() throws Exception {
        // The int constructor creates its own pool, so close shuts that pool down and later
        // submits are rejected.
        TaskGraph owned = new TaskGraph(1);
        owned.close();
        assertThrows(RejectedExecutionException.class, () -> owned.submit(() -> { }));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // A graph given an executor leaves it running on close, so the executor still runs
            // work afterward.
            new TaskGraph(executor).close();
            assertEquals(7, executor.submit(() -> 7).get(5, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Waits up to 5 seconds, fails the test on timeout, and turns an interrupt into an unchecked
     * exception because it runs inside lambdas.
     */
    private static void await(CountDownLatch gate) {
        try {
            assertTrue(gate.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
