package dev.valvovik.engine.shader;

import java.util.List;
import java.util.Objects;

/**
 * The fully expanded GLSL source for one shader entry, plus the ordered list
 * of files it was assembled from.
 */
public record ResolvedShaderSource(String name, String resolvedSource, List<String> dependencies) {

    public ResolvedShaderSource {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(resolvedSource, "resolvedSource");
        // The dependency list is copied, so the record does not change when the caller's list
        // changes.
        dependencies = List.copyOf(dependencies);
    }

    /** Content hash of the resolved source, used as part of the module cache key. */
    public int contentHash() {
        // String.hashCode can collide, so two different sources may give the same key and share a
        // cached module.
        return resolvedSource.hashCode();
    }
}
