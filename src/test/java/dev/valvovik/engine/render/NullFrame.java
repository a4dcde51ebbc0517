package dev.valvovik.engine.render;

import dev.valvovik.engine.ValvoVik;
import dev.valvovik.engine.framegraph.PassExecutor;
import dev.valvovik.engine.render.chunk.NullFrames;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer.Command;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer.Uniform;

import java.nio.file.Path;
import java.util.List;

/** Test harness: an engine started on the null backend that records one frame-graph pass at a time. */
public final class NullFrame implements AutoCloseable {
    private final ValvoVik engine;

    public NullFrame(Path dir) {
        // The config lives in the per-test directory, so each engine starts from its own file.
        // "null" picks the backend by name.
        engine = ValvoVik.create(dir.resolve("hero-renderer.json"), "null");
        engine.start();
    }

    public ResourceManager resources() {
        return engine.resources();
    }

    /** Runs {@code executor} as the body of one colour pass and returns the commands it recorded. */
    public List<Command> record(PassExecutor executor) {
        List<Command> trace = NullFrames.frame(resources(), executor).trace();
        // Drop the pass's own BEGIN_RENDER_PASS and END_RENDER_PASS.
        return trace.subList(1, trace.size() - 1);
    }

    /** The command type names, in order. */
    public static List<String> types(List<Command> trace) {
        return trace.stream().map(Command::typeName).toList();
    }

    /** The values of the uniform set by command {@code index}, after checking its name. */
    public static float[] uniform(List<Command> trace, int index, String name) {
        // Throws ClassCastException if that command does not carry a uniform.
        Uniform uniform = (Uniform) trace.get(index).payload();
        if (!uniform.name().equals(name)) {
            throw new AssertionError("command " + index + " sets " + uniform.name() + ", not " + name);
        }
        return uniform.values();
    }

    /**
     * Used with try-with-resources, so the engine shuts down even when an assertion fails.
     */
    @Override
    public void close() {
        engine.shutdown();
    }
}
