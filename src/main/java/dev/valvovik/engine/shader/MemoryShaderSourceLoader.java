package dev.valvovik.engine.shader;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Serves shader sources held in memory.
 */
public final class MemoryShaderSourceLoader implements ShaderSourceLoader {

    private final Map<String, String> sources = new LinkedHashMap<>();

    public MemoryShaderSourceLoader put(String name, String source) {
        sources.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(source, "source"));
        return this;
    }

    /** Replaces a shader source; returns whether a source was already present. */
    public boolean replace(String name, String source) {
        // Unlike put, this does no null checks; a null source is stored and then reads back as
        // empty from load.
        return sources.put(name, source) != null;
    }

    @Override
    public Optional<String> load(String name) {
        // A missing name gives empty rather than an exception.
        return Optional.ofNullable(sources.get(name));
    }
}
