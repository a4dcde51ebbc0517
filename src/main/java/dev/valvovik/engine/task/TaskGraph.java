package dev.valvovik.engine.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

/**
 * A small framework for building task graphs out of batches of
 * {@link CompletableFuture}s. Tasks within a batch run in parallel, and tasks
 * can depend on earlier tasks.
 *
 * <pre>{@code
 * TaskGraph graph = new TaskGraph();
 *
 * CompletableFuture<Void> upload =
 *         graph.submit(() -> uploadMeshes(scene));
 *
 * CompletableFuture<Void> statics =
 *         graph.submitAfter(List.of(upload),
 *                 () -> buildStaticGeometry(scene));
 *
 * CompletableFuture<Void> dynamics =
 *         graph.submitAfter(List.of(upload),
 *                 () -> buildDynamicGeometry(scene));
 *
 * graph.awaitAll(List.of(statics, dynamics));
 * }</pre>
 *
 * <p>By default the graph owns a {@link ForkJoinPool}, which is shut down on
 * {@link #close()}. An explicit {@link Executor} may be supplied instead.
 */
public final class TaskGraph implements AutoCloseable {

    private final Executor executor;
    /**
     * Only an owned pool is shut down on close. A supplied executor is never shut down by this
     * graph.
     */
    private final ForkJoinPool defaultPool; // non-null only when this graph owns its pool

    /** Creates a graph backed by an owned pool sized from the available processors. */
    public TaskGraph() {
        this(parallelism());
    }

    /** Creates a graph backed by an owned pool with the given parallelism. */
    public TaskGraph(int parallelism) {
        if (parallelism <= 0) {
            throw new IllegalArgumentException("Parallelism must be positive");
        }
        this.defaultPool = new ForkJoinPool(parallelism);
        this.executor = defaultPool;
    }

    /** Creates a graph backed by the supplied executor (not owned by this graph). */
    public TaskGraph(Executor executor) {
        // The executor is not null-checked here, so a null only fails later when a task is
        // submitted.
        this.executor = executor;
        this.defaultPool = null;
    }

    private static int parallelism() {
        int cores = Runtime.getRuntime().availableProcessors();
        // One core is left free when possible, with a floor of 2. For example, 8 cores give 7 and
        // 1 core gives 2.
        return Math.max(2, cores - 1);
    }

    /** Submits a single task that runs as soon as a worker is available. */
    public CompletableFuture<Void> submit(Runnable action) {
        return CompletableFuture.runAsync(action, executor);
    }

    /** Submits a single value-producing task. */
    public <T> CompletableFuture<T> submit(Supplier<T> action) {
        return CompletableFuture.supplyAsync(action, executor);
    }

    /**
     * Submits a task that runs only after all dependency futures have completed.
     * If a dependency fails, the action does not run and the returned future
     * completes exceptionally.
     */
    public CompletableFuture<Void> submitAfter(List<CompletableFuture<?>> dependencies, Runnable action) {
        // An empty list would make allOf complete at once, so the task is submitted directly
        // instead.
        if (dependencies.isEmpty()) {
            return submit(action);
        }
        CompletableFuture<?>[] deps = dependencies.toArray(new CompletableFuture[0]);
        // allOf completes exceptionally if any dependency fails, so the action is skipped and the
        // failure passes on wrapped in a CompletionException.
        return CompletableFuture.allOf(deps).thenRunAsync(action, executor);
    }

    /**
     * Waits for all futures to complete.
     *
     * @throws IllegalStateException wrapping the cause if any task failed
     */
    public void awaitAll(Collection<? extends CompletableFuture<?>> futures) {
        if (futures.isEmpty()) {
            return;
        }
        CompletableFuture<?>[] array = futures.toArray(new CompletableFuture[0]);
        try {
            CompletableFuture.allOf(array).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the wrapping exception is thrown, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while awaiting task graph", e);
        } catch (ExecutionException e) {
            // This unwraps ExecutionException. When the failure came through submitAfter, the
            // cause may itself be a CompletionException.
            throw new IllegalStateException("Task graph execution failed", e.getCause());
        }
    }

    /**
     * Builder for a batch of named tasks. Tasks submitted into the same batch
     * run in parallel with each other; use {@link #addAfter} to chain a task
     * onto prior tasks in the batch.
     */
    public static final class BatchBuilder<T> {

        private final Executor executor;
        private final Map<String, CompletableFuture<T>> tasks = new LinkedHashMap<>();

        BatchBuilder(TaskGraph graph) {
            this.executor = graph.executor;
        }

        /** Adds a task with no intra-batch dependencies. */
        public BatchBuilder<T> add(String name, Supplier<T> action) {
            // The task starts at once on the executor. Reusing a name replaces the map entry, but
            // the earlier task keeps running.
            tasks.put(name, CompletableFuture.supplyAsync(action, executor));
            return this;
        }

        /** Adds a task that runs after the named tasks (in this batch) complete. */
        public BatchBuilder<T> addAfter(String name, List<String> dependencies, Supplier<T> action) {
            // Dependencies must already be in this batch, so tasks have to be added in dependency
            // order. This also rules out cycles.
            List<CompletableFuture<?>> deps = new ArrayList<>();
            for (String dep : dependencies) {
                CompletableFuture<T> future = tasks.get(dep);
                if (future == null) {
                    throw new IllegalArgumentException("Unknown dependency: " + dep);
                }
                deps.add(future);
            }
            tasks.put(name, CompletableFuture
                    .allOf(deps.toArray(new CompletableFuture[0]))
                    .thenApplyAsync(v -> action.get(), executor));
            return this;
        }

        /** The future for a named task, for use as a dependency elsewhere. */
        public CompletableFuture<T> future(String name) {
            CompletableFuture<T> future = tasks.get(name);
            if (future == null) {
                throw new IllegalArgumentException("Unknown task: " + name);
            }
            return future;
        }

        /** All futures in the batch, in submission order. */
        public Collection<CompletableFuture<T>> all() {
            // This is a live view of the map, so tasks added later show up in it.
            return tasks.values();
        }
    }

    /** Starts building a task batch. */
    public <T> BatchBuilder<T> batch() {
        return new BatchBuilder<>(this);
    }

    @Override
    public void close() {
        if (defaultPool != null) {
            // shutdown lets queued tasks finish but accepts no new ones, so submissions after
            // close are rejected.
            defaultPool.shutdown();
        }
    }
}
