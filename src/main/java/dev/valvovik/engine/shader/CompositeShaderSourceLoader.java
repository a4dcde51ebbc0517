/*
 * Chains shader loaders: the constructor copies the list, and load asks each loader in list order,
 * returning the first non-empty result, or empty when none knows the name.
 */
package dev.valvovik.engine.shader;

import java.util.List;
import java.util.Optional;

/**
 * Tries multiple loaders in order; the first one to find a shader wins.
 */
public final class CompositeShaderSourceLoader implements ShaderSourceLoader {

    private final List<ShaderSourceLoader> loaders;

    public CompositeShaderSourceLoader(List<ShaderSourceLoader> loaders) {
        // Rejecting an empty list means load always consults at least one loader.
        if (loaders.isEmpty()) {
            throw new IllegalArgumentException("At least one shader source loader is required");
        }
        this.loaders = List.copyOf(loaders);
    }

    @Override
    public Optional<String> load(String name) {
        for (ShaderSourceLoader loader : loaders) {
            Optional<String> source = loader.load(name);
            if (source.isPresent()) {
                return source;
            }
        }
        return Optional.empty();
    }
}
